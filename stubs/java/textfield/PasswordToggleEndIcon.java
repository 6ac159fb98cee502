// Stand-in for Material's password-toggle end icon delegate (no registry serves it).
package textfield;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public class PasswordToggleEndIcon {
    public EditText editText;
    public View icon;

    // The icon is checked while the password is visible.
    public void refreshIconState() {
        icon.setActivated(!(editText.getTransformationMethod() instanceof PasswordTransformationMethod));
    }
}
