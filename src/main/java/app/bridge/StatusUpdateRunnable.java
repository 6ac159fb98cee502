package app.bridge;

/** Shows how many files the kit copy wrote to the USB. */
public final class StatusUpdateRunnable implements Runnable {
    public final SetupHelperView owner;
    public final android.widget.TextView statusView;
    public final int count;
    public final boolean wiped;

    public StatusUpdateRunnable(SetupHelperView owner, android.widget.TextView statusView, int count, boolean wiped) {
        this.owner = owner;
        this.statusView = statusView;
        this.count = count;
        this.wiped = wiped;
    }

    @Override
    public final void run() {
        SetupHelperView.setTextAndColor(statusView, (wiped ? "Đã xóa USB và chép " : "Đã chép ") + count
                + " file bộ cài vào USB. Rút USB, cắm vào xe để cài.", false);
    }
}
