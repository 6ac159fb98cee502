/*
 * Stores a binder in a bundle after NavIntents.checkNotNull validates the bundle and key; the
 * binder itself is not checked.
 */
package app.bundle;

import android.os.Bundle;
import android.os.IBinder;

import nav.NavIntents;

public abstract class BundleBinders {
    public static final void putBinder(Bundle bundle, String key, IBinder binder) {
        NavIntents.checkNotNull(bundle, "bundle");
        NavIntents.checkNotNull(key, "key");
        bundle.putBinder(key, binder);
    }
}
