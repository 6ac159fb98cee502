// Stand-in for Material's search bar icon animation helper (no registry serves it).
package endicon;

import android.view.View;

public class SearchBarController {
    public View icon;

    public void animateIcon(boolean show) {
        icon.animate().alpha(show ? 1f : 0f);
    }
}
