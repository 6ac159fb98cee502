/*
 * Stores a Size or SizeF under a key in a bundle, first passing the bundle and key to
 * NavIntents.checkNotNull; the size values themselves are not checked.
 */
package app.bundle;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

import nav.NavIntents;

public abstract class BundleSizes {
    public static final void putSize(Bundle bundle, String key, Size size) {
        NavIntents.checkNotNull(bundle, "bundle");
        NavIntents.checkNotNull(key, "key");
        bundle.putSize(key, size);
    }

    public static final void putSizeF(Bundle bundle, String key, SizeF sizeF) {
        NavIntents.checkNotNull(bundle, "bundle");
        NavIntents.checkNotNull(key, "key");
        bundle.putSizeF(key, sizeF);
    }
}
