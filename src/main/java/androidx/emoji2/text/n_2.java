package androidx.emoji2.text;

import android.content.Context;
import android.widget.Toast;

import app.bridge.UpdateDownloader;
import app.bridge.UpdateToast;

import common.UpdateInfo;

import java.io.File;

/**
 * Merged worker; mode 3 is the manual update: ask the server (or take the given URL), download the
 * APK, then open the installer on the main thread. Up to date shows UpdateToast mode 1.
 */
public final class n_2 implements Runnable {
    public final String a;
    public final Context b;
    public final Object c;
    public final int d;

    public n_2(String url, Context ctx, Object extra, int mode) {
        this.a = url;
        this.b = ctx;
        this.c = extra;
        this.d = mode;
    }

    @Override
    public final void run() {
        Context ctx = b;
        try {
            String url = a;
            if (url == null) {
                UpdateInfo info = UpdateDownloader.checkForUpdate(ctx);
                if (info == null) {
                    UpdateDownloader.mainHandler.post(new UpdateToast(ctx, 1));
                    return;
                }
                url = (String) info.value;
            }
            File apk = UpdateDownloader.downloadApk(ctx, url, "PriteVikBridge_update.apk");
            UpdateDownloader.mainHandler.post(() -> UpdateDownloader.openApkInstaller(ctx, apk));
        } catch (Exception e) {
            UpdateDownloader.mainHandler.post(() ->
                    Toast.makeText(ctx, "Cập nhật lỗi: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
