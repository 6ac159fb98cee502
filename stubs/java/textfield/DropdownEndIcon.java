// Stand-in for Material's dropdown end icon delegate (no registry serves it).
package textfield;

public class DropdownEndIcon extends endicon.DropdownController {
    public void onIconClicked() {
        if (textView.isPopupShowing()) textView.dismissDropDown();
        else textView.showDropDown();
    }
}
