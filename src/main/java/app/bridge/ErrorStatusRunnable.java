package app.bridge;

/** Shows a failed kit step: mode 0 the USB copy, 1 the QR link. */
public final class ErrorStatusRunnable implements Runnable {
    public final SetupHelperView owner;
    public final android.widget.TextView statusView;
    public final Exception error;
    public final int mode;

    public ErrorStatusRunnable(SetupHelperView owner, android.widget.TextView statusView, Exception error, int mode) {
        this.owner = owner;
        this.statusView = statusView;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public final void run() {
        SetupHelperView.setTextAndColor(statusView, (mode == 0 ? "Chép vào USB lỗi: " : "Không lấy được mã QR: ")
                + error.getMessage(), true);
    }
}
