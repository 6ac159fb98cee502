package app.bridge;

/** "Hủy" of the non-empty USB dialog: nothing is copied. */
public final class UsbCancelListener implements android.content.DialogInterface.OnClickListener {
    public final SetupHelperView owner;
    public final android.widget.TextView statusView;

    public UsbCancelListener(SetupHelperView owner, android.widget.TextView statusView) {
        this.owner = owner;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        SetupHelperView.setTextAndColor(statusView, "Đã hủy, USB giữ nguyên.", false);
    }
}
