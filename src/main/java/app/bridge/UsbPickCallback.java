/*
 * Receives the folder chosen after PlateActionListener asks BridgeListener to pick a USB. A null
 * Uri only sets a status message, passing true. A picked folder starts a PlateWorkTask on a new
 * thread, which counts the entries off the calling thread. The plate and views captured at
 * construction are passed through unchanged.
 */
package app.bridge;

public final class UsbPickCallback implements app.bridge.UriCallback {
    public final app.bridge.SetupHelperView owner;
    public final android.widget.TextView statusView;
    public final android.app.Activity activity;
    public final String plate;

    public UsbPickCallback(app.bridge.SetupHelperView owner,
                           android.widget.TextView statusView,
                           android.app.Activity activity,
                           String plate) {
        this.owner = owner;
        this.statusView = statusView;
        this.activity = activity;
        this.plate = plate;
    }

    @Override
    public final void onUsbPicked(android.net.Uri uri) {
        if (uri == null) {
            owner.setTextAndColor(statusView,
                    "Chưa chọn USB. Màn hình không có mục chọn USB thì dùng nút Mã QR.",
                    true);
        } else {
            new Thread(new app.bridge.PlateWorkTask(activity, uri, statusView, owner, plate)).start();
        }
    }
}
