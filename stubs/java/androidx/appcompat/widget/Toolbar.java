// Stand-in for androidx.appcompat's Toolbar (no registry serves it).
package androidx.appcompat.widget;

import android.content.Context;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public boolean w() {
        return showOverflowMenu();
    }
}
