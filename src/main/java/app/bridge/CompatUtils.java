package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** The auto-downloaded update (prefs "autoupdate": path, vc) and the version offered last. */
public final class CompatUtils {
    /** Version whose offer was shown or put off; it is not offered again. */
    public static int offeredVersion;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("autoupdate", Context.MODE_PRIVATE);
    }

    public static int getVersionCode(Context ctx) {
        return prefs(ctx).getInt("vc", 0);
    }

    /** "1.0.N" for versionCode 100 + N, else the plain number. */
    public static String getVersionLabel(Context ctx) {
        int vc = getVersionCode(ctx);
        return vc > 100 ? "1.0." + (vc - 100) : String.valueOf(vc);
    }

    /** The downloaded APK when it is newer than the installed app, else null. */
    public static File getUpdateFile(Context ctx) {
        String path = prefs(ctx).getString("path", null);
        if (path == null || getVersionCode(ctx) <= installedVersion(ctx)) return null;
        File f = new File(path);
        return f.isFile() ? f : null;
    }

    /** Drops a download that is no longer newer than the installed app. */
    public static void clearOutdatedUpdate(Context ctx) {
        if (prefs(ctx).contains("vc") && getVersionCode(ctx) <= installedVersion(ctx)) clearAutoUpdate(ctx);
    }

    public static void clearAutoUpdate(Context ctx) {
        String path = prefs(ctx).getString("path", null);
        if (path != null) new File(path).delete();
        prefs(ctx).edit().remove("path").remove("vc").apply();
    }

    private static int installedVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
