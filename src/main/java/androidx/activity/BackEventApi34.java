package androidx.activity;

import android.window.BackEvent;

import nav.NavIntents;

/**
 * Stateless helper with one shared instance; every getter rejects a null BackEvent.
 */
public final class BackEventApi34 {
	public static final BackEventApi34 INSTANCE = new BackEventApi34();

	/**
	 * BackEvent is a platform class only present from API 34, so callers must guard on SDK level.
	 */
	public final BackEvent createOnBackEvent(float touchX, float touchY, float progress, int swipeEdge) {
		return new BackEvent(touchX, touchY, progress, swipeEdge);
	}

	public final float progress(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getProgress();
	}

	public final int swipeEdge(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getSwipeEdge();
	}

	public final float touchX(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getTouchX();
	}

	public final float touchY(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		return backEvent.getTouchY();
	}
}
