package app.bundle;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

import nav.NavIntents;

public abstract class BundleSizes {
    public static final void putSize(Bundle bundle, String str, Size size) {
        NavIntents.checkNotNull(bundle, "bundle");
        NavIntents.checkNotNull(str, "key");
        bundle.putSize(str, size);
    }

    public static final void putSizeF(Bundle bundle, String str, SizeF sizeF) {
        NavIntents.checkNotNull(bundle, "bundle");
        NavIntents.checkNotNull(str, "key");
        bundle.putSizeF(str, sizeF);
    }
}
