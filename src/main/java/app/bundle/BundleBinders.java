package app.bundle;

import android.os.Bundle;
import android.os.IBinder;

import nav.NavIntents;

public abstract class BundleBinders {
    public static final void putBinder(Bundle bundle, String str, IBinder iBinder) {
        NavIntents.checkNotNull(bundle, "bundle");
        NavIntents.checkNotNull(str, "key");
        bundle.putBinder(str, iBinder);
    }
}
