/*
 * Runs on the UI thread with the entry count found by PlateWorkTask and decides how copying
 * starts. A count of 0 copies to the USB at once with the final flag false. Any other count shows
 * a three-button dialog with wipe, keep and cancel. The wipe and keep buttons each get a
 * UsbChoiceListener that calls copyToUsb with true or false, and cancel goes to UsbCancelListener.
 */
package app.bridge;

public final class UsbChoiceDialogTask implements Runnable {
    public final app.bridge.SetupHelperView owner;
    public final int count;
    public final android.app.Activity activity;
    public final android.widget.TextView statusView;
    public final String plate;
    public final android.net.Uri uri;

    public UsbChoiceDialogTask(int count,
                               android.app.Activity activity,
                               android.net.Uri uri,
                               android.widget.TextView statusView,
                               app.bridge.SetupHelperView owner,
                               String plate) {
        this.owner = owner;
        this.count = count;
        this.activity = activity;
        this.statusView = statusView;
        this.plate = plate;
        this.uri = uri;
    }

    @Override
    public final void run() {
        // A count of 0 also covers a failed or null query, since PlateWorkTask leaves the count at
        // 0 in that case.
        if (count == 0) {
            // false is passed because no entries were found to wipe.
            owner.copyToUsb(activity, uri, statusView, plate, false);
        } else {
            // USB is not empty: ask whether to wipe it first, keep its data, or cancel
            new android.app.AlertDialog.Builder(activity)
                    .setTitle("USB đang có " + count + " mục dữ liệu")
                    .setMessage("Xóa sạch USB rồi mới chép bộ cài?\n\nXóa sạch thì TOÀN BỘ dữ liệu trên USB mất vĩnh viễn, kể cả bản sao lưu Mazda Connect cũ nếu có.\n\nLưu ý: app không định dạng được USB. USB phải là FAT32 (vào Cài đặt → Bộ nhớ → USB → Định dạng nếu cần).")
                    .setPositiveButton("Xóa sạch rồi chép",
                            new app.bridge.UsbChoiceListener(0, activity, uri, statusView, owner, plate))
                    .setNeutralButton("Giữ dữ liệu, chỉ chép",
                            new app.bridge.UsbChoiceListener(1, activity, uri, statusView, owner, plate))
                    .setNegativeButton("Hủy", new app.bridge.UsbCancelListener(owner, statusView))
                    .show();
        }
    }
}
