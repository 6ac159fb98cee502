package androidx.activity;

import android.window.BackEvent;

import nav.NavIntents;

/**
 * Stateless helper with one shared instance; every getter rejects a null BackEvent.
 */
public final class a_2 {
	public static final a_2 a = new a_2();

	/**
	 * BackEvent is a platform class only present from API 34, so callers must guard on SDK level.
	 */
	public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
		return new BackEvent(touchX, touchY, progress, swipeEdge);
	}

	public final float b(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getProgress();
	}

	public final int c(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getSwipeEdge();
	}

	public final float d(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getTouchX();
	}

	public final float e(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getTouchY();
	}
}
