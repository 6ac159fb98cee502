// Stand-in for Material's dropdown end icon delegate (no registry serves it).
package endicon;

import android.view.View;
import android.widget.AutoCompleteTextView;

public class DropdownController {
    public AutoCompleteTextView textView;
    public View icon;
    public boolean endIconChecked;

    public void setEndIconChecked(boolean checked) {
        icon.setActivated(checked);
    }
}
