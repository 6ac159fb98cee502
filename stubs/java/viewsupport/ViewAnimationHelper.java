// Stand-in for androidx.core's ViewCompat.postOnAnimation (R8-renamed; no registry serves it).
package viewsupport;

import android.view.View;

public final class ViewAnimationHelper {
    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
