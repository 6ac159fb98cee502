// Stand-in for Material's clear-text end icon delegate (no registry serves it).
package textfield;

import android.view.View;
import android.widget.EditText;

public class ClearTextEndIcon {
    public EditText editText;
    public View icon;

    // The icon shows only while there is text to clear.
    public void refreshIconState() {
        icon.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
