package com.pritevik.bridge.hud;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Goi cai cho xe (/api/cmu*): goi di kem app o assets/cmu.pkg, phien ban = 8 hex dau SHA-1 cua goi.
 * Xe hoi /api/cmu/ver?have=..&bad=.. va nhan ve phien ban can cai ("0" = khong co gi).
 * Kem giu accessibility: bat lai WynReader khi bi tat.
 */
public final class AccessKeeper {
    public static volatile HandlerThread keeperThread;
    public static volatile String status = "chua chay";
    public static volatile int reinstallCount = 0;

    static volatile String carClient, have, bad, version;
    static volatile long carSeenMs, checkMs;
    static volatile boolean pending;

    /** Ban client cua xe (tham so dv cua /api/hud). */
    public static void recordCar(String client) {
        carSeenMs = SystemClock.elapsedRealtime();
        if (client != null) carClient = client;
    }

    /** Xe bao ban dang cai (have) va ban cai loi (bad). */
    public static void recordCheck(String haveVersion, String badVersion) {
        checkMs = SystemClock.elapsedRealtime();
        have = haveVersion;
        bad = badVersion;
    }

    /** Ban xe nen cai: "0" khi khong co goi, tat OTA, hoac ban nay vua cai loi (tru khi bam "now"). */
    public static String getVersion(Context ctx) {
        String v = packageVersion(ctx);
        if (v == null || !updateEnabled(ctx) || (v.equals(bad) && !pending)) return "0";
        pending = false;
        return v;
    }

    public static byte[] loadPackage(Context ctx) {
        try (InputStream in = ctx.getAssets().open("cmu.pkg")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) bo.write(buf, 0, n);
            return bo.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static void setUpdateEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences("cmu", Context.MODE_PRIVATE).edit().putBoolean("ota", on).apply();
    }

    /** Cho xe cai lai ngay ca ban da bao loi, o lan hoi ke tiep. */
    public static void markPending() {
        pending = true;
    }

    public static String statusJson(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        try {
            String v = packageVersion(ctx);
            return new JSONObject().put("ota", updateEnabled(ctx)).put("version", v == null ? "none" : v)
                    .put("have", have == null ? "" : have).put("bad", bad == null ? "" : bad)
                    .put("pending", pending).put("client", carClient == null ? "" : carClient)
                    .put("carSeenSec", carSeenMs == 0 ? -1 : (now - carSeenMs) / 1000)
                    .put("checkSec", checkMs == 0 ? -1 : (now - checkMs) / 1000)
                    .put("a11y", status).put("reinstalls", reinstallCount).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Bat lai WynReader trong ENABLED_ACCESSIBILITY_SERVICES khi no bi tat (can WRITE_SECURE_SETTINGS). */
    public static void enableAccessibility(Context ctx) {
        ComponentName me = new ComponentName(ctx, WynReader.class);
        ContentResolver cr = ctx.getContentResolver();
        String services = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        boolean listed = false;
        if (services != null) for (String s : services.split(":")) listed |= me.equals(ComponentName.unflattenFromString(s));
        if (listed && Settings.Secure.getInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1) {
            status = "a11y dang bat";
            return;
        }
        if (!listed) Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                services == null || services.isEmpty() ? me.flattenToString() : services + ":" + me.flattenToString());
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        reinstallCount++;
        status = "a11y da bat lai";
    }

    private static boolean updateEnabled(Context ctx) {
        return ctx.getSharedPreferences("cmu", Context.MODE_PRIVATE).getBoolean("ota", true);
    }

    private static String packageVersion(Context ctx) {
        if (version == null) {
            byte[] pkg = loadPackage(ctx);
            if (pkg == null) return null;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(pkg);
                version = String.format("%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3]);
            } catch (Exception e) {
                return null;
            }
        }
        return version;
    }
}
