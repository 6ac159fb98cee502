/*
 * Click listener for the two plate-based setup buttons in SetupHelperView; the constructor used
 * fixes the mode and what target holds. Both modes normalize the plate field with
 * LicenseCore.normPlate and reject any result shorter than 5 characters with a status message.
 * Mode 0 then asks the BridgeListener to let the user pick a USB folder and hands the result to
 * UsbPickCallback. Mode 1 starts a background PlateWorkTask that turns a download link into a QR
 * code for the ImageView.
 */
package app.bridge;

public final class PlateActionListener implements android.view.View.OnClickListener {
    public final int mode;
    public final app.bridge.SetupHelperView owner;
    public final android.widget.EditText plateField;
    public final android.widget.TextView statusView;
    public final android.app.Activity activity;
    /**
     * Holds the BridgeListener in mode 0 or the QR ImageView in mode 1, and onClick casts it by
     * mode.
     */
    public final Object target;

    public PlateActionListener(app.bridge.SetupHelperView owner,
                               android.widget.EditText plateField,
                               android.widget.TextView statusView,
                               app.bridge.BridgeListener bridge,
                               android.app.Activity activity) {
        this.mode = 0;
        this.owner = owner;
        this.plateField = plateField;
        this.statusView = statusView;
        this.target = bridge;
        this.activity = activity;
    }

    public PlateActionListener(app.bridge.SetupHelperView owner,
                               android.widget.EditText plateField,
                               android.widget.TextView statusView,
                               android.app.Activity activity,
                               android.widget.ImageView targetImage) {
        this.mode = 1;
        this.owner = owner;
        this.plateField = plateField;
        this.statusView = statusView;
        this.activity = activity;
        this.target = targetImage;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0: {
                app.bridge.BridgeListener bridge = (app.bridge.BridgeListener) target;
                String plate = com.pritevik.bridge.lic.LicenseCore.normPlate(
                        plateField.getText().toString());
                // The length check runs on the normalized text, not the raw input. A 4-character
                // result is rejected, and 5 or more proceeds.
                if (plate.length() < 5) {
                    // true is passed for every validation failure in this file, and false for
                    // progress messages.
                    owner.setTextAndColor(statusView, "Nhập đúng biển số xe trước", true);
                } else {
                    owner.setTextAndColor(statusView,
                            "Chọn USB đang cắm vào màn hình (bấm vào tên USB → Cho phép / Sử dụng thư mục này)…",
                            false);
                    // The plate is captured in the callback so it is still at hand when the picked
                    // folder arrives later.
                    bridge.pickUsb(new app.bridge.UsbPickCallback(owner, statusView, activity, plate));
                }
                break;
            }

            default: {
                String plate = com.pritevik.bridge.lic.LicenseCore.normPlate(
                        plateField.getText().toString());
                if (plate.length() < 5) {
                    owner.setTextAndColor(statusView, "Nhập đúng biển số xe trước", true);
                } else {
                    owner.setTextAndColor(statusView, "Đang tạo link tải riêng cho xe của bạn…", false);
                    // The link request and QR encoding run on a new thread so the click returns at
                    // once. PlateWorkTask posts the results back through runOnUiThread.
                    new Thread(new app.bridge.PlateWorkTask(owner, activity, plate,
                            (android.widget.ImageView) target, statusView)).start();
                }
                break;
            }
        }
    }
}
