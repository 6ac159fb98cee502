package androidx.activity;

import android.window.BackEvent;

import nav.NavIntents;

public final class BackEventCompat {
	// touch x
	public final float a;

	// touch y
	public final float b;

	// progress
	public final float c;

	// swipe edge
	public final int d;

	/**
	 * The four values are copied once into final fields, so later reads never touch the BackEvent.
	 */
	public BackEventCompat(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		BackEventApi34 backEventHelper = BackEventApi34.INSTANCE;
		float touchX = backEventHelper.touchX(backEvent);
		float touchY = backEventHelper.touchY(backEvent);
		float progress = backEventHelper.progress(backEvent);
		int swipeEdge = backEventHelper.swipeEdge(backEvent);
		this.a = touchX;
		this.b = touchY;
		this.c = progress;
		this.d = swipeEdge;
	}

	@Override
	public final String toString() {
		return "BackEventCompat{"
				+ "touchX="
				+ this.a
				+ ", touchY="
				+ this.b
				+ ", progress="
				+ this.c
				+ ", swipeEdge="
				+ this.d
				+ '}';
	}
}
