/*
 * Runnable posted to the UI thread, with four untyped slots whose meaning depends on mode. Each
 * run casts the slots back, so arguments that do not match the mode throw ClassCastException. Mode
 * 0 delivers an activation result to MainActivity. Mode 1 opens a URL in YouTube Music or a video
 * app, chosen by destination name. Any other mode, including 2 from the typed constructor, shows a
 * QR bitmap in SetupHelperView and hides its body.
 */
package app.bridge;

public final class UiUpdateTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object view;
    public final Object label;
    public final Object bitmap;

    /**
     * Mode 0 takes a MainActivity, a result, a label and a dialog. Mode 1 takes a destination
     * name, a Context, a URL, and a fourth value passed to androidx.activity.g_2.requireNonNull.
     */
    public UiUpdateTask(Object target, Object view, Object label, Object bitmap, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
        this.label = label;
        this.bitmap = bitmap;
    }

    /**
     * Typed constructor used by PlateWorkTask. The status view goes into label and the bitmap into
     * bitmap, matching the casts in the default branch.
     */
    public UiUpdateTask(app.bridge.SetupHelperView owner, android.widget.ImageView qrView,
                        android.graphics.Bitmap qr, android.widget.TextView statusView) {
        this.mode = 2;
        this.target = owner;
        this.view = qrView;
        this.bitmap = qr;
        this.label = statusView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                com.pritevik.bridge.MainActivity.onActivationResult(
                        (com.pritevik.bridge.MainActivity) target,
                        (com.pritevik.bridge.lic.LicenseCore.Result) view,
                        (android.widget.TextView) label,
                        (androidx.appcompat.app.AlertDialog) bitmap);
                break;

            case 1: {
                String destination = (String) target;
                android.content.Context context = (android.content.Context) view;
                String url = (String) label;
                androidx.activity.g_2.requireNonNull(bitmap);
                try {
                    // The match ignores case. "music" or "youtube_music" goes to YouTube Music,
                    // and any other value, including null, goes to the video app.
                    if ("music".equalsIgnoreCase(destination) || "youtube_music".equalsIgnoreCase(destination)) {
                        app.bridge.YouTubeLauncher.openInYouTubeMusic(context, url);
                    } else {
                        app.bridge.YouTubeLauncher.openInVideoApp(context, url);
                    }
                } catch (Exception exception) {
                    android.util.Log.e("MediaDispatcher", "Media dispatch error", exception);
                }
                break;
            }

            default: {
                app.bridge.SetupHelperView owner = (app.bridge.SetupHelperView) target;
                android.widget.ImageView qrView = (android.widget.ImageView) view;
                android.graphics.Bitmap qr = (android.graphics.Bitmap) bitmap;
                android.widget.TextView statusView = (android.widget.TextView) label;

                // The QR takes the body's place: the image is shown, bodyView is hidden, then the
                // status text is set.
                qrView.setImageBitmap(qr);
                qrView.setVisibility(android.view.View.VISIBLE);
                owner.bodyView.setVisibility(android.view.View.GONE);
                owner.setTextAndColor(statusView,
                        "Quét mã bằng điện thoại để tải bộ cài. Link riêng, CHỈ TẢI ĐƯỢC 1 LẦN, hết hạn sau 24 giờ (mỗi xe tối đa 3 lần trong 30 ngày). Giải nén TẤT CẢ file vào thư mục gốc USB FAT32.",
                        false);
                break;
            }
        }
    }
}
