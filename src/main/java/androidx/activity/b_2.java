package androidx.activity;

import android.window.BackEvent;

import nav.NavIntents;

public final class b_2 {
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
	public b_2(BackEvent backEvent) {
		NavIntents.checkParameterNotNull(backEvent, "backEvent");
		a_2 backEventHelper = a_2.a;
		float touchX = backEventHelper.d(backEvent);
		float touchY = backEventHelper.e(backEvent);
		float progress = backEventHelper.b(backEvent);
		int swipeEdge = backEventHelper.c(backEvent);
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
