// Stand-in for androidx.core's ListViewCompat (no registry serves it).
package autoscroll;

import android.widget.ListView;

public final class ScrollHelper {
    public static void scrollBy(ListView list, int dy) {
        list.scrollListBy(dy);
    }
}
