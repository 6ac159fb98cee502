/*
 * One click listener class shared by several widgets; mode chooses both the action and the type
 * that target is cast to. A target of the wrong type for its mode throws ClassCastException on
 * click. Mode 0 opens storage settings, mode 2 clears a text field and mode 3 forwards to a
 * dropdown icon. Any mode outside 0 to 3 toggles password visibility.
 */
package app.bridge;

public final class MultiActionClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Object target;

    public MultiActionClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                // Intents are given most specific first: internal storage settings, then memory
                // card settings, then the general settings screen last.
                app.bridge.GuardUtil.startFirstActivity((android.app.Activity) target,
                        new android.content.Intent("android.settings.INTERNAL_STORAGE_SETTINGS"),
                        new android.content.Intent("android.settings.MEMORY_CARD_SETTINGS"),
                        new android.content.Intent("android.settings.SETTINGS"));
                break;

            case 1: {
                com.google.android.material.datepicker.n_2 dialog =
                        (com.google.android.material.datepicker.n_2) target;
                dialog.I();
                throw null;
            }

            case 2: {
                textfield.ClearTextEndIcon field = (textfield.ClearTextEndIcon) target;
                // A field with no EditText attached does nothing, not even an icon refresh.
                if (field.editText != null) {
                    android.text.Editable editable = field.editText.getText();
                    if (editable != null) editable.clear();
                    field.refreshIconState();
                }
            }
            break;

            case 3:
                textfield.DropdownEndIcon dropdown = (textfield.DropdownEndIcon) target;
                dropdown.onIconClicked();
                break;

            default: {
                textfield.PasswordToggleEndIcon passwordToggle = (textfield.PasswordToggleEndIcon) target;
                if (passwordToggle.editText != null) {
                    // The caret position is saved because changing the transformation method can
                    // reset the selection. A value of -1, meaning no selection, is not restored.
                    int selectionEnd = passwordToggle.editText.getSelectionEnd();
                    // Masked text is unmasked by removing the transformation. Any other state,
                    // including null or a different transformation, becomes masked.
                    if (passwordToggle.editText != null && passwordToggle.editText.getTransformationMethod()
                            instanceof android.text.method.PasswordTransformationMethod) {
                        passwordToggle.editText.setTransformationMethod(null);
                    } else {
                        passwordToggle.editText.setTransformationMethod(
                                android.text.method.PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        passwordToggle.editText.setSelection(selectionEnd);
                    }
                    // The refresh runs after the toggle so that the icon reflects the new state.
                    passwordToggle.refreshIconState();
                }
            }
            break;
        }
    }
}
