package androidx.emoji2.text;

import android.content.Context;
import android.widget.Toast;

import app.bridge.UpdateDownloader;
import app.bridge.UpdateToast;

import common.UpdateInfo;

import java.io.File;

/**
 * The manual update (mode 3): ask the server (or take the given URL), download the APK, then open
 * the installer on the main thread. Up to date shows UpdateToast mode 1.
 */
public final class ManualUpdateTask implements Runnable {
    public final String url;
    public final Context context;
    public final Object extra;
    public final int mode;

    public ManualUpdateTask(String url, Context context, Object extra, int mode) {
        this.url = url;
        this.context = context;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            String url = this.url;
            if (url == null) {
                UpdateInfo info = UpdateDownloader.checkForUpdate(context);
                if (info == null) {
                    UpdateDownloader.mainHandler.post(new UpdateToast(context, 1));
                    return;
                }
                url = (String) info.value;
            }
            File apk = UpdateDownloader.downloadApk(context, url, "PriteVikBridge_update.apk");
            UpdateDownloader.mainHandler.post(() -> UpdateDownloader.openApkInstaller(context, apk));
        } catch (Exception e) {
            UpdateDownloader.mainHandler.post(() ->
                    Toast.makeText(context, "Cập nhật lỗi: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
