package androidx.activity;

import androidx.fragment.app.u_2;

import function.ResultSupplier;

public final class e_2 implements ResultSupplier {
	public final ComponentActivity activity;

	public e_2(u_2 activity) {
		this.activity = activity;
	}

	@Override // function.ResultSupplier
	public final Object reportFullyDrawn() {
        // The result is always null; the call is made only for its side effect.
        this.activity.reportFullyDrawn();
		return null;
	}
}
