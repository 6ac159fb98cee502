package app.bridge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.Locale;

/** Dọn RAM (tiến trình nền của app khác) và cache của app. */
public abstract class MemoryCleaner {

    public static String cleanMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        int apps = 0;
        for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || ai.packageName.equals(ctx.getPackageName())) continue;
            try {
                am.killBackgroundProcesses(ai.packageName);
                apps++;
            } catch (Exception ignored) {}
        }
        // the downloaded update waiting to be installed stays
        String keep = ctx.getSharedPreferences("autoupdate", Context.MODE_PRIVATE).getString("path", "");
        long cache = 0;
        File[] files = ctx.getCacheDir().listFiles();
        if (files != null) for (File f : files) if (!f.getAbsolutePath().equals(keep)) cache += delete(f);
        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(after);
        return String.format(Locale.ROOT, "Đã dọn %d app nền: RAM +%.0f MB (trống %.0f MB), cache -%.1f MB",
                apps, Math.max(0, after.availMem - before.availMem) / 1048576.0,
                after.availMem / 1048576.0, cache / 1048576.0);
    }

    public static void setAutoBoot(Context ctx, boolean on) {
        ctx.getSharedPreferences("clean", Context.MODE_PRIVATE).edit().putBoolean("auto_boot", on).apply();
    }

    private static long delete(File f) {
        long n = 0;
        File[] list = f.listFiles();
        if (list != null) for (File c : list) n += delete(c);
        long len = f.isFile() ? f.length() : 0;
        return f.delete() ? n + len : n;
    }
}
