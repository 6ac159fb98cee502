// Stand-in for androidx.core's ViewCompat.postOnAnimation (no registry serves it).
package viewsupport;

import android.view.View;

public final class ViewAnimationHelper {
    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
