package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Shows update-related toast messages; mode 0 also sends the user to grant
 * the "Install Unknown Apps" permission.
 */
public final class UpdateToast implements Runnable {
    /**
     * 0 sends the user to the permission screen; every other value shows the up-to-date toast.
     */
    public final int mode;
    public final Context context;

    public UpdateToast(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    /** Show a toast + redirect the user to the "Install Unknown Apps" settings page. */
    private static void showInstallNotAllowed(Context ctx) {
        Toast.makeText(ctx, "Vui lòng bật 'Cho phép từ nguồn này' cho NexaLink rồi bấm Cập nhật lại!", Toast.LENGTH_LONG).show();
        // If no settings screen handles this action, the exception is swallowed and only the toast
        // remains.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /** Show a toast saying the installed version is already the latest. */
    private static void showUpToDate(Context ctx) {
        Toast.makeText(ctx, "Đã là bản mới nhất", Toast.LENGTH_LONG).show();
    }

    /**
     * Toast needs a Looper thread, so this is meant to be posted to the main thread.
     */
    @Override
    public final void run() {

        switch (mode) {
            case 0:
                showInstallNotAllowed(context);
                break;
            default:
                showUpToDate(context);
                break;
        }
    }

}
