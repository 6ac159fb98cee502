/*
 * Runs the app's license guard and builds its setup guide as static helpers that share state
 * through the class's static fields. runGuardChecks collects GuardFinding entries from network,
 * signing, hook, ADB and root probes. It locks or unlocks the License from the first blocking
 * finding, then posts each finding as JSON to a flag endpoint, rate-limited per reason through the
 * "guard" SharedPreferences. buildChecklist turns permission, accessibility, Wi-Fi/hotspot and
 * License state into an ordered PlaylistItem list, and findBlockingItem picks the first required
 * step from it. showGuideDialog keeps one popup in currentDialog and uses pendingStep once, and
 * scheduleGuard starts the background guard thread, gated by guardScheduled.
 */
package app.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pritevik.bridge.lic.License;
import com.pritevik.bridge.lic.LicenseCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it acts as a namespace; of the methods
 * below, only scheduleGuard is synchronized.
 */
public abstract class GuardUtil {
    /** Guard chỉ được lên lịch 1 lần. */
    public static boolean guardScheduled;

    /** Popup hướng dẫn đang mở (nếu có). */
    public static Dialog currentDialog;
    /** Thông báo chuyển cho popup ở lần mở kế tiếp. */
    public static String pendingStep;
    public static long snoozedUntil;
    /** Mã xe được bỏ qua khi quét: gỡ khoá và không báo server. */
    public static final String[] knownCarCodes = {"0CCBAAE0"};

    /** Có dịch vụ Accessibility của chính app đang bật không (đọc setting hệ thống). */
    public static boolean isAccessibilityServiceOn(Context c) {
        // The setting holds colon-separated "package/class" component names, and it can be null
        // when no service is enabled, which the null check turns into false.
        String v = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The trailing slash matches any service of this package, whatever its class name, and
        // keeps a longer package name that merely starts with this one from matching.
        String me = c.getPackageName() + "/";
        return v != null && v.contains(me);
    }

    /** Quét dấu hiệu (VPN/Tailscale lạ, APK ký lại, công cụ hook, ADB, root). Có dấu hiệu chặn thì khoá
     *  bản quyền, không thì gỡ khoá; sau đó báo server mỗi dấu hiệu (chặn: tối đa 1 lần/1h, còn lại: 1 lần/24h).
     *  Xe trong knownCarCodes: gỡ khoá và không báo. */
    public static void runGuardChecks(Context c) {
        // The car code is normalised before comparison; a null code leaves carInList false, so a
        // car with no code is always checked and locked normally.
        License lic = License.get(c);
        String _carCode = LicenseCore.normCar(lic.carHex());
        final boolean carInList = _carCode != null && knownCarCodes[0].equalsIgnoreCase(_carCode);

        // Findings keep the order of the probes below, and that order decides which blocking
        // finding becomes the lock reason.
        ArrayList<GuardFinding> f = new ArrayList<GuardFinding>();
        // VPN: {loại, chi tiết}, loại = none | vpn | owner | foreign.
        String[] vpnResult = { "none", "" };
        // Any exception in the VPN scan resets the result to "none", so a failing
        // ConnectivityManager produces no VPN finding rather than a lock.
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A VPN without tailnet markers only sets "vpn" while the result is still "none" and
            // the loop keeps going, so a later tailnet VPN can still override it; the tailnet
            // branch always breaks out of the loop.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;

                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;

                // Dấu hiệu Tailscale: IP fd7a:115c:a1e0::/48 hoặc 100.64.0.0/10, hoặc DNS 100.100.100.100.
                boolean hasTsIp = false;
                for (LinkAddress linkAddr : lp.getLinkAddresses()) {
                    InetAddress a = linkAddr.getAddress();
                    byte[] b = a.getAddress();
                    if (a instanceof Inet6Address ? b.length == 16 && (b[0] & 0xff) == 0xfd && (b[1] & 0xff) == 0x7a && (b[2] & 0xff) == 0x11
                            && (b[3] & 0xff) == 0x5c && (b[4] & 0xff) == 0xa1 && (b[5] & 0xff) == 0xe0
                            : a instanceof Inet4Address && (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64)
                        hasTsIp = true;
                }
                for (InetAddress d : lp.getDnsServers())
                    if ("100.100.100.100".equals(d.getHostAddress())) hasTsIp = true;
                if (hasTsIp) {
                    // getDomains may be null; an empty string splits into one empty token, which
                    // never ends with ".ts.net", so the result falls to "foreign" with the no-name
                    // detail.
                    String domains = lp.getDomains() == null ? "" : lp.getDomains();
                    String match = "";
                    String domainMatch = "";
                    for (String d : domains.split("[,\\s]+")) {
                        String v = d.trim().toLowerCase(Locale.ROOT);
                        // Tên MagicDNS của tailnet chủ được nhận ra qua SHA-256.
                        if (v.endsWith(".ts.net")) {
                            // Keeps the last ".ts.net" name seen, used only as the detail text
                            // when no name matches the stored hash.
                            domainMatch = v;
                            if ("fa49bc4e8b060065d06ff46de32a8aa645d1a135b61567d73f9ee1f0287245ea"
                                    .equals(sha256Hex(v.getBytes(StandardCharsets.UTF_8)))) match = v;
                        }
                    }
                    // An owner tailnet records no finding at all, so it neither locks nor gets
                    // reported.
                    if (!match.isEmpty()) { vpnResult = new String[] { "owner", "" }; break; }
                    vpnResult = new String[] { "foreign", domainMatch.isEmpty() ? "Tailscale (no MagicDNS name)" : "tailnet " + domainMatch };
                    break;
                }
                // Reached only for a VPN network with no tailnet IP and no tailnet DNS server.
                if ("none".equals(vpnResult[0])) {
                    vpnResult = new String[] { "vpn", "iface " + lp.getInterfaceName() };
                }
            }
        } catch (Throwable ignore) {
            vpnResult = new String[] { "none", "" };
        }
        // A foreign tailnet is a blocking finding; any other VPN is only reported.
        if ("foreign".equals(vpnResult[0])) f.add(new GuardFinding("foreign_tailscale", vpnResult[1], true));
        else if ("vpn".equals(vpnResult[0])) f.add(new GuardFinding("other_vpn", vpnResult[1], false));

        // APK ký lại: hash cert ký app khác giá trị gốc.
        String apkCertHash;
        try {
            PackageManager pm = c.getPackageManager();
            Signature[] sigs;
            // From API 28 (P) the signers come from signingInfo; older versions use the signatures
            // array. Either way, only the first signer's certificate is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sigs = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo.getApkContentsSigners();
            } else {
                sigs = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // A missing signer list, or any exception, leaves the hash null, which skips the
            // repackaging finding instead of locking.
            apkCertHash = (sigs == null || sigs.length == 0)
                    ? null
                    : sha256Hex(sigs[0].toByteArray());
        } catch (Throwable ignore) {
            apkCertHash = null;
        }
        final String CERTHASH_CAR_INSTALL2 = "973b28dc711d8a2e80e77e6fc45b846391f224013fa77a4405f4fb6fe97547e9";
        // The comparison ignores case; the finding's detail keeps only the first 16 hex characters
        // of the hash.
        if (apkCertHash != null && !CERTHASH_CAR_INSTALL2.equalsIgnoreCase(apkCertHash)) {
            f.add(new GuardFinding("repackaged_app", "cert " + apkCertHash.substring(0, 16), true));
        }

        // Công cụ hook (Frida/Xposed): quét /proc/self/maps.
        String hook = null;
        // Lines are lower-cased and scanned only until the first hit, so the detail names the
        // first matching tool family.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) { String l;
            while (hook == null && (l = br.readLine()) != null) { l = l.toLowerCase(Locale.ROOT);
                if (l.contains("frida") || l.contains("gum-js") || l.contains("libgadget")) hook = "frida in maps";
                else if (l.contains("xposed") || l.contains("lspd") || l.contains("liblspd") || l.contains("edxp")) hook = "xposed in maps"; }
        } catch (Throwable ignore) {}
        // Each later probe runs only if every earlier probe found nothing, so at most one hook
        // finding is added.
        if (hook == null) { // lớp XposedBridge nạp được
            // initialize=false loads the class without running its static initialisers; not
            // finding it throws, which leaves hook null.
            try { Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
                hook = "XposedBridge class"; } catch (Throwable ignore) {}
        }
        if (hook == null) { // stack trace có lớp LSPosed/Xposed
            // A fresh Throwable captures the current call stack, so any frame whose class name
            // contains these words counts.
            for (StackTraceElement e : new Throwable().getStackTrace()) { String c2 = e.getClassName().toLowerCase(Locale.ROOT);
                if (c2.contains("xposed") || c2.contains("lsposed")) { hook = "xposed in stack"; break; } }
        }
        if (hook == null) { // frida-server cổng 27042
            // The connect gives up after 150 ms; refused or timed-out connections throw, and only
            // a successful connect sets hook.
            try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", 27042), 150);
                hook = "frida-server port 27042"; } catch (Throwable ignore) {}
        }
        if (hook != null) f.add(new GuardFinding("hook_tool", hook, true));

        // ADB đang bật (không chặn).
        try {
            // The setting is read with default 0, so a device without it counts as ADB off.
            if (Settings.Global.getInt(c.getContentResolver(), "adb_enabled", 0) == 1) {
                f.add(new GuardFinding("adb_on", "ADB enabled", false));
            }
        } catch (Exception ignore) {}

        // Root: các đường dẫn su/Magisk thường gặp.
        for (String p : new String[]{"/system/bin/su","/system/xbin/su","/sbin/su",
                "/data/adb/magisk","/system/app/Superuser.apk"}) {
            // Stops at the first path that exists, giving at most one non-blocking "rooted"
            // finding with that path as detail.
            if (new File(p).exists()) { f.add(new GuardFinding("rooted", p, false)); break; } }

        // Dấu hiệu chặn đầu tiên → khoá; không có (hoặc xe trong danh sách) → gỡ khoá.
        ArrayList<GuardFinding> trips = f;
        GuardFinding blocking = null;
        for (GuardFinding t : trips) if (t.block) { blocking = t; break; }
        // The first blocking finding in probe order (foreign tailnet, repackaged app, hook tool)
        // becomes the lock reason; non-blocking findings never lock. A listed car is always
        // unlocked, even with blocking findings.
        if (blocking != null && !carInList) { lic.setAbuse(blocking.reason); Log.w("Guard", "LOCK " + blocking.reason + " " + blocking.detail); }
        else lic.clearAbuse();

        // Xe trong danh sách: thoát sau khi đã gỡ khoá, trước mọi logic báo server.
        if (carInList) return;

        // Báo server từng dấu hiệu, có giãn cách theo lý do.
        for (final GuardFinding g : f) {
            // Without a car code no finding is reported, and no send time is stored for it.
            String carHex = lic.carHex(); if (carHex == null) continue; // chưa có xe → không báo
            // Mode 0 is Context.MODE_PRIVATE; the file holds one "rep_<reason>" send time per
            // reason.
            SharedPreferences rp = c.getSharedPreferences("guard", 0);
            // Example: a blocking finding last sent 30 minutes ago gives 1,800,000 < 3,600,000, so
            // it is skipped; a never-sent reason reads 0 and always passes.
            if (System.currentTimeMillis() - rp.getLong("rep_" + g.reason, 0) <
                    (g.block ? 3_600_000L : 86_400_000L)) continue;
            boolean reported = false;
            HttpURLConnection conn = null;
            try {
                JSONObject b = new JSONObject();
                b.put("car", carHex); b.put("reason", g.reason); b.put("detail", g.detail); b.put("block", g.block);
                b.put("kit", lic.kit()); b.put("plate", lic.plate()); b.put("key", lic.key());
                { String _tk = lic.trialToken(); if (_tk != null) b.put("trial", _tk); }
                try { android.content.pm.PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                    b.put("versionCode", pi.versionCode); } catch (Exception ignore) {}
                // The flag URL replaces "/api/update" in the update API URL; if that text is
                // absent, the URL is used unchanged.
                conn = (HttpURLConnection)
                        new URL(UpdateDownloader.getApiUrl(c).replace("/api/update", "/api/flag")).openConnection();
                // The request blocks the calling thread, up to 12 s to connect plus 15 s to read
                // per finding.
                conn.setRequestMethod("POST"); conn.setConnectTimeout(12000); conn.setReadTimeout(15000);
                conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json");
                // Try-with-resources closes the body stream before getResponseCode is read.
                try (OutputStream os = conn.getOutputStream()) { os.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
                // Only HTTP 200 stores the send time. Any other status or exception leaves it
                // unchanged, so the finding is retried on the next run.
                reported = conn.getResponseCode() == 200;
                if (reported) rp.edit().putLong("rep_" + g.reason, System.currentTimeMillis()).apply();
            } catch (Throwable ignore) {
            } finally {
                // Runs whether the post succeeded or threw, so each finding's connection is
                // released before the next one.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /** Danh sách các bước cài đặt cùng trạng thái hiện tại.
     *  state: 0 = xong, 1 = cần làm, 2 = đang chờ, 3 = không bắt buộc. */
    public static ArrayList<PlaylistItem> buildChecklist(Context ctx) {
        // Every system lookup below goes through the application context instead of the caller's.
        ctx = ctx.getApplicationContext();
        // Items are added in a fixed order, and findBlockingItem returns the first required one in
        // that order.
        ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>();
        License lic = License.get(ctx);

        // 1) Quyền đọc thông báo (chỉ đường Google Maps)
        PlaylistItem notif = new PlaylistItem("notif", "Quyền đọc chỉ đường Google Maps");
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                "enabled_notification_listeners");
        // The same "package/" containment test as the accessibility check, applied to notification
        // listener components.
        notif.state = enabled != null
                && enabled.contains(ctx.getPackageName() + "/") ? 0 : 1;
        notif.statusText = notif.state != 0 ? "Chưa cấp quyền truy cập thông báo" : "Đã cấp";
        notif.description = "Cho app đọc chỉ đường của Google Maps";
        notif.steps.add("Bấm nút bên dưới → mở trang \"Truy cập thông báo\".");
        notif.steps.add("Tìm \"DUDU Cast\" → gạt BẬT → bấm Cho phép.");
        notif.steps.add("Bấm nút Quay lại để về app.");
        notif.actionLabel = "Mở cài đặt quyền";
        list.add(notif);

        // 2) Quyền vị trí — để hiện tên đường trên HUD.
        PlaylistItem loc = new PlaylistItem("loc", "Quyền vị trí (tên đường)");
        // Only fine location counts; coarse-only permission leaves the step required.
        boolean locOn = ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        loc.state = locOn ? 0 : 1;
        loc.statusText = loc.state != 0 ? "Chưa cấp quyền vị trí" : "Đã cấp";
        loc.description = "Cho app dùng vị trí để hiện tên đường lên HUD";
        loc.steps.add("Bấm nút bên dưới.");
        loc.steps.add("Chọn \"Cho phép\" / \"Luôn cho phép\".");
        loc.actionLabel = "Cấp quyền vị trí";
        list.add(loc);

        // 3) Trợ năng: bắt buộc trên máy có com.syu.carui; không bắt buộc khi chỉ có app WYN; bỏ qua khi không có WYN.
        boolean panel = false;
        // getPackageInfo throws when the package is absent, which leaves the flag false.
        try { ctx.getPackageManager().getPackageInfo("com.syu.carui", 0); panel = true; } catch (Exception ignore) {}
        PlaylistItem wyn = new PlaylistItem("wyn", panel
                ? "Trợ năng (giữ màn Mazda + giới hạn tốc độ)"
                : "Trợ năng cho WYN (giới hạn tốc độ)");
        boolean wynInstalled = false;
        try { ctx.getPackageManager().getPackageInfo("com.wynauto.wyn", 0); wynInstalled = true; } catch (Exception ignore) {}
        // With that package present, accessibility is required (state 1 when off).
        if (panel) {
            boolean onMain = isAccessibilityServiceOn(ctx);
            wyn.state = onMain ? 0 : 1;
            wyn.statusText = wyn.state != 0 ? "Đang TẮT — chạm trong màn Mazda sẽ bị văng ra" : "Đã bật";
        } else if (!wynInstalled) {
            wyn.state = 3;
            wyn.statusText = "Không có app WYN — bỏ qua";
        } else {
            // Without that package, this step is 0 or 3 and never 1, so it never blocks.
            wyn.state = isAccessibilityServiceOn(ctx) ? 0 : 3;
            wyn.statusText = wyn.state != 0
                    ? "Không bắt buộc — bật nếu muốn hiện giới hạn tốc độ từ WYN"
                    : "Đã bật";
        }
        wyn.description = panel
                ? "Bật Trợ năng để giữ màn Mazda Connect không bị văng ra (và đọc giới hạn tốc độ WYN)"
                : "Bật Trợ năng để app đọc biển giới hạn tốc độ từ WYN";
        wyn.steps.add("Bấm nút bên dưới → mở trang \"Trợ năng\".");
        wyn.steps.add("Vào \"Ứng dụng đã tải\" (hoặc \"Dịch vụ đã cài\") → chọn \"DUDU Cast\".");
        wyn.steps.add("Gạt BẬT → bấm Cho phép / OK.");
        wyn.actionLabel = "Mở Trợ năng";
        list.add(wyn);

        // 4) Wi-Fi chung giữa màn hình và Mazda Connect (Hotspot hoặc Wi-Fi ngoài)
        PlaylistItem hotspot = new PlaylistItem("net", "Wi-Fi cho Mazda Connect");
        // Hotspot đang bật? — qua reflection isWifiApEnabled.
        boolean softapOn = false;
        try {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // isWifiApEnabled is a hidden method reached by reflection; any failure leaves
            // softapOn false and falls to the interface scan.
            Method isApEnabled = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            isApEnabled.setAccessible(true);
            softapOn = Boolean.TRUE.equals(isApEnabled.invoke(wifiManager));
        } catch (Throwable ignore) {}
        if (!softapOn) {
            try { // fallback: có iface ap/swlan/softap/wlan1/wifi_ap đang up có IPv4 → hotspot đang phát
                for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!iface.isUp() || iface.isLoopback()) continue;
                    String n = iface.getName();
                    // Matches names such as "ap0", "swlan0", "softap", "wlan1" or "wifi_ap0", but
                    // not "wlan0"; an interface counts only when it is up and holds an IPv4
                    // address.
                    if (n.matches("ap\\d+|swlan\\d+|softap\\d*|wlan1|wifi_ap\\d*")) {
                        for (InetAddress a : Collections.list(iface.getInetAddresses()))
                            if (a instanceof Inet4Address) { softapOn = true; break; }
                    }
                    if (softapOn) break;
                }
            } catch (Throwable ignore) {}
        }
        // Có mạng Wi-Fi hoặc Ethernet nào đang nối không.
        boolean wifiOn = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                // Ethernet also sets wifiOn, so a wired link satisfies the shared-network step
                // too.
                if (c != null && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    wifiOn = true; break;
                }
            }
        } catch (Throwable ignore) {}
        // Băng tần Hotspot: 0 = không rõ, 1 = 2.4 GHz, 2 = 5 GHz.
        // Đọc getSoftApConfiguration().getBand(); không được thì đọc getWifiApConfiguration().apBand.
        int hotspotBand = 0;
        if (softapOn) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean useLegacy = true;
            try {
                Method getConfig = wifiManager.getClass().getDeclaredMethod("getSoftApConfiguration");
                getConfig.setAccessible(true); Object cfg = getConfig.invoke(wifiManager);
                // getBand is a bitmask in which bit 1 is 2.4 GHz: band 3 (2.4 + 5) gives 1, band 2
                // gives 2, and any other non-zero band without bit 1 is also reported as 2.
                if (cfg != null) { int band = (Integer) cfg.getClass().getMethod("getBand").invoke(cfg);
                    // useLegacy is cleared only when the new API returned a config and getBand
                    // succeeded.
                    useLegacy = false;
                    hotspotBand = (band & 1) != 0 ? 1 : (band != 0 ? 2 : 0); }
            } catch (Throwable ignore) {}
            if (useLegacy) {
                try {
                    Method getConfig = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                    getConfig.setAccessible(true); Object old = getConfig.invoke(wifiManager);
                    // The legacy apBand maps 0 to 2.4 GHz (1) and 1 to 5 GHz (2); any other value,
                    // such as a negative one, stays unknown (0).
                    if (old != null) { int apBand = old.getClass().getField("apBand").getInt(old); hotspotBand = (apBand == 0 ? 1 : apBand == 1 ? 2 : 0); }
                } catch (Throwable ignore) {}
            }
        }
        // Only a hotspot that is on and read as non-2.4 GHz counts; an unknown band (0) never
        // does.
        boolean banned5g = softapOn && hotspotBand == 2;
        // Xe được coi là đang thấy nếu lần liên lạc cuối chưa quá 45 giây.
        long lastSeen = lic.lastSeenAt();
        // lastSeenAt is compared with elapsedRealtime, so it must use the same since-boot clock.
        // Example: last seen at 100,000 ms and now at 130,000 ms gives 30,000 < 45,000, so the car
        // counts as seen.
        boolean seenNow = lastSeen > 0 && SystemClock.elapsedRealtime() - lastSeen < 45000;
        // A recent sighting always passes. Otherwise a hotspot read as 5 GHz fails even when Wi-Fi
        // is also connected, and with neither hotspot nor Wi-Fi the step fails too.
        hotspot.state = seenNow || (!banned5g && (softapOn || wifiOn)) ? 0 : 1;
        // Tên Wi-Fi màn hình đang nối vào.
        String wifiSsid = null;
        if (wifiOn) {
            try {
                String ssid = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo().getSSID();
                // getSSID returns the name in quotes, or a text containing "unknown" when it is
                // unavailable; that text is dropped and the quotes are stripped.
                if (ssid != null && !ssid.contains("unknown")) wifiSsid = ssid.replace("\"", "");
            } catch (Throwable ignore) {}
        }
        // The status texts are checked in this order: car seen with no network of its own, then no
        // hotspot (Wi-Fi or nothing), then a 5 GHz hotspot, then a working hotspot.
        hotspot.statusText = (seenNow && !wifiOn && !softapOn) ? "Đã thông với Mazda Connect"
                : !softapOn ? (wifiOn
                    ? "Màn hình đang vào Wi-Fi" + (wifiSsid != null ? " \"" + wifiSsid + "\"" : "")
                    : "Chưa phát Wi-Fi, cũng chưa vào Wi-Fi nào")
                : (banned5g
                    ? "Hotspot đang phát 5 GHz — Mazda Connect không bắt được"
                    : "Màn hình đang phát Wi-Fi (Hotspot)" + (hotspotBand == 1 ? " · 2.4 GHz" : ""));
        hotspot.description = banned5g ? "Đổi Hotspot sang băng tần 2.4 GHz" : "Màn hình chưa có Wi-Fi chung với Mazda Connect";
        // When the hotspot is on 5 GHz, only the band-change steps below are listed.
        if (!banned5g) {
            hotspot.steps.add("Xe CÓ cục modem 4G: bấm \"Vào Wi-Fi\" → chọn Wi-Fi 2.4 GHz của modem (modem phát 2 tên thì chọn tên KHÔNG có đuôi \"5G\") → bỏ qua các bước dưới.");
            hotspot.steps.add("Xe KHÔNG có modem: bấm \"Bật phát Wi-Fi (Hotspot)\" → mở mục \"Điểm phát sóng Wi-Fi\" (có máy ghi \"Điểm truy cập di động\").");
            hotspot.steps.add("Đặt Tên mạng dễ nhớ (VD: CX5-HUD) và Mật khẩu từ 8 ký tự trở lên. Ghi lại để nhập trên Mazda Connect.");
        }
        hotspot.steps.add("Vào \"Nâng cao\" (Advanced) → \"Băng tần AP\" (AP Band) → chọn \"2.4 GHz\". Không chọn 5 GHz hay \"Tự động/Ưu tiên 5 GHz\": Mazda Connect CHỈ bắt được Wi-Fi 2.4 GHz, để 5 GHz sẽ không thấy tên Wi-Fi.");
        hotspot.steps.add("Bấm Lưu → gạt BẬT Điểm phát sóng.");
        hotspot.steps.add("Sau đó cho Mazda Connect vào ĐÚNG Wi-Fi này (bước kế tiếp sẽ chỉ).");
        hotspot.actionLabel = "Bật phát Wi-Fi (Hotspot)";
        hotspot.action2Label = "Vào Wi-Fi";
        list.add(hotspot);

        // 5) Bộ cài USB cho Mazda Connect
        PlaylistItem kit = new PlaylistItem("kit", "Bộ cài cho Mazda Connect");
        {
            // Có mã xe = đã cài; có cảnh báo bộ cài = Mazda Connect đang chạy bộ cài của xe khác.
            boolean hasCarId = lic.carHex() != null;
            String kitWarning = lic.kitWarningCode();
            // Done only when a car code exists and no kit warning is set; a warning makes the step
            // required even with a car code.
            kit.state = hasCarId && kitWarning == null ? 0 : 1;
            kit.statusText = kitWarning != null ? "Đang chạy bộ cài của xe khác — lấy bộ cài chính chủ"
                    : hasCarId ? "Đã cài trên Mazda Connect"
                            : "Chưa cài — lấy bộ cài ngay trong app";
            kit.description = kitWarning != null ? "Lấy bộ cài chính chủ cho xe này"
                    : hasCarId ? "Lấy lại bộ cài (cập nhật / cài lại)" : "Lấy bộ cài USB cho Mazda Connect";
            if (kitWarning != null)
                kit.steps.add("⚠️ Mazda Connect đang chạy bộ cài của một xe khác nên HUD không hiển thị. Lấy bộ cài chính chủ bên dưới → cắm vào Mazda Connect → chọn GỠ BỎ → tắt máy, nổ lại → cắm lại USB → CÀI ĐẶT.");
            else if (hasCarId)
                kit.steps.add("ℹ️ Mazda Connect đã cài rồi. Muốn lên bản mới: lấy bộ cài mới bên dưới → cắm vào Mazda Connect → chọn GỠ BỎ → tắt máy, nổ lại → cắm lại USB → CÀI ĐẶT.");
            kit.steps.add("1. Nhập biển số xe vào ô bên dưới.");
            kit.steps.add("2. Chọn 1 trong 2 cách (chỉ cần làm 1 cách):");
            kit.steps.add("    2.1 – Cách 1 \"Chép vào USB\": cắm USB (định dạng FAT32) vào màn hình Android → bấm nút Chép vào USB → chọn USB → app tự chép bộ cài.");
            kit.steps.add("    2.2 – Cách 2 \"Mã QR\": quét mã bằng điện thoại → tải file zip → giải nén TẤT CẢ vào thư mục gốc của USB FAT32.");
            kit.steps.add("3. Nổ máy, chờ Mazda Connect khởi động xong → cắm USB vào cổng USB của Mazda Connect → bấm CAI DAT → thấy DA CAI DAT thì rút USB.");
            kit.steps.add("4. Bộ cài gắn với chiếc xe đầu tiên cài nó, không dùng được cho xe khác.");
        }
        list.add(kit);

        // 6) Mazda Connect kết nối với màn hình (xanh khi thấy xe trong 45 giây gần nhất)
        PlaylistItem cmu = new PlaylistItem("cmu", "Mazda Connect kết nối với màn hình");
        long bgSeen = lic.lastSeenAt();
        boolean liveOnline = bgSeen > 0 && SystemClock.elapsedRealtime() - bgSeen < 45_000L;
        // elapsedRealtime counts from device boot, so this covers the first 150 s after boot.
        // Example: at 120,000 ms with no recent sighting, the state is 2 (waiting), which does not
        // block.
        boolean justOpened = SystemClock.elapsedRealtime() < 150_000L;
        String myCode = lic.carCode();
        // Khi đang phát Hotspot: dùng tên Wi-Fi của Hotspot thay cho tên Wi-Fi đang nối.
        String carSsid = wifiSsid;
        // The hotspot name is read only through the legacy getWifiApConfiguration. If that fails,
        // carSsid stays null and the steps use a generic Wi-Fi wording.
        if (softapOn) {
            carSsid = null;
            try {
                WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                Method getConfig = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                getConfig.setAccessible(true);
                Object apConfig = getConfig.invoke(wifiManager);
                if (apConfig != null) {
                    String apSsid = (String) apConfig.getClass().getField("SSID").get(apConfig);
                    if (apSsid != null && !apSsid.isEmpty()) carSsid = apSsid.replace("\"", "");
                }
            } catch (Throwable ignore) {}
        }
        String carWifiName = carSsid != null ? "\"" + carSsid + "\"" : (softapOn ? "Wi-Fi do màn hình phát" : "Wi-Fi mà màn hình đang vào");
        if (liveOnline) {
            cmu.state = 0; cmu.statusText = "Đã thấy Mã xe " + (myCode != null ? myCode : "");
        } else if (justOpened) {
            cmu.state = 2;  cmu.statusText = "Vừa nổ máy — đang chờ Mazda Connect khởi động (1–2 phút)";
        } else {
            cmu.state = 1;  cmu.statusText = myCode == null
                    ? "Chưa thấy Mã xe — Mazda Connect chưa nối với màn hình"
                    : "Mất kết nối với Mazda Connect";
        }
        cmu.description = myCode == null ? "Chưa tìm thấy Mã xe" : "Mazda Connect đang không nối với màn hình";
        cmu.steps.add("Mazda Connect phải đã cài bộ cài USB (thấy bảng \"DA CAI DAT\"). Chưa cài: làm theo bước Cài bằng USB trong hướng dẫn.");
        cmu.steps.add("Trên màn Mazda Connect: Cài đặt (Settings) → Mạng / Kết nối (Network) → Wi-Fi → bật Wi-Fi → chọn " + carWifiName + " → nhập mật khẩu → Kết nối.");
        cmu.steps.add("Không thấy tên Wi-Fi trong danh sách của Mazda Connect: Hotspot đang để 5 GHz. Trên màn hình vào Điểm phát sóng → Nâng cao → Băng tần AP → chọn 2.4 GHz → tắt bật lại Hotspot.");
        cmu.steps.add("Mazda Connect và màn hình phải chung 1 Wi-Fi. Đang dùng 4G trên màn mà không phát Wi-Fi thì Mazda Connect không thấy được.");
        cmu.steps.add("Vẫn chưa được: tắt máy xe, chờ 1 phút, nổ lại, đợi 1–2 phút.");
        list.add(cmu);

        // 7) Kích hoạt bản quyền
        PlaylistItem lic2 = new PlaylistItem("lic", "Kích hoạt");
        // An allowed but unactivated license is a trial (state 3, not blocking); only a license
        // that is not allowed blocks.
        if (lic.isActivated() && lic.allowed()) {
            lic2.state = 0; lic2.statusText = "Đã kích hoạt";
        } else if (lic.allowed()) {
            lic2.state = 3; lic2.statusText = "Đang dùng thử — còn " + lic.trialDaysLeft() + " ngày";
        } else {
            lic2.state = 1;
            // The regex strips leading non-letter characters, e.g. "⚠ Expired" becomes "Expired";
            // an empty status falls back to the default text.
            lic2.statusText = TextUtils.isEmpty(lic.statusText()) ? "Chưa kích hoạt" : lic.statusText().replaceFirst("^[^\\p{L}]+", "").trim();
        }
        lic2.description = "Cần kích hoạt key để HUD tiếp tục hiển thị";
        lic2.steps.add("Gửi Mã xe " + (myCode != null ? myCode + " " : "") + "+ biển số xe cho Admin để nhận key 16 ký tự.");
        lic2.steps.add("Bấm \"Nhập key\" → nhập biển số + key → KÍCH HOẠT (màn hình cần có mạng).");
        lic2.actionLabel = "Nhập key";
        list.add(lic2);

        return list;
    }

    /** Bước đầu tiên còn cần làm (state == 1), hoặc null. */
    public static PlaylistItem findBlockingItem(ArrayList<PlaylistItem> items) {
        // States 0, 2 and 3 are passed over; null means no step still needs action.
        for (PlaylistItem item : items) {
            if (item.state == 1) return item;
        }
        return null;
    }

    /** Mở Intent đầu tiên khởi chạy được. */
    public static void startFirstActivity(Activity activity, Intent... intents) {
        // The flag is added to each intent just before it is tried. The first one that starts
        // without throwing ends the loop, and if every intent fails, nothing happens and no error
        // reaches the caller.
        for (Intent intent : intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            } catch (Exception ignore) {}
        }
    }

    public static String sha256Hex(byte[] input) {
        try {
            // Hashes with SHA-256; any failure returns an empty string rather than throwing.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                // Masking gives each byte two lower-case hex digits, e.g. byte -1 becomes "ff", so
                // a digest is always 64 characters.
                sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception ignore) {
            return "";
        }
    }

    /** Popup hướng dẫn cài đặt; chỉ một popup tại một thời điểm. */
    public static void showGuideDialog(final Activity activity, final BridgeListener listener) {
        // A finishing Activity gets no dialog, and pendingStep stays set for a later call.
        if (activity.isFinishing()) return;
        // While a dialog is showing, further calls do nothing and leave pendingStep in place.
        if (currentDialog != null && currentDialog.isShowing()) return; // chỉ 1
        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final SetupHelperView uiRefs = new SetupHelperView(activity);
        dlg.setContentView(uiRefs.root);
        Window w = dlg.getWindow();
        if (w != null) {
            // The transparent window background lets only the content view's own background show.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            // Example: on a 1920×720 screen, 1920 > 1152 makes it wide, so the width is min(1920 −
            // 24dp, 980dp); the height wraps its content.
            boolean wide = width > height * 1.6f;
            w.setLayout(Math.min(width - uiRefs.dp(24), uiRefs.dp(wide ? 980 : 560)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Ticks are posted on the main looper because they touch the dialog's views.
        final Handler h = new Handler(Looper.getMainLooper());
        // The pending step is used once: it is copied here and cleared, so the next popup
        // starts without it.
        final String[] step = {pendingStep};
        pendingStep = null;
        // One-element arrays give StepStatusUpdater a mutable handle to itself (for reposting) and
        // to the step text.
        final Runnable[] tick = new Runnable[1];
        tick[0] = new StepStatusUpdater(dlg, h, tick, activity, step, uiRefs, listener);
        dlg.setOnDismissListener(new DismissCleanup(h));
        uiRefs.closeButton.setOnClickListener(new DialogDismissListener(dlg, 0));
        // Stored before show so the isShowing check above rejects overlapping calls; it is not
        // cleared here.
        currentDialog = dlg;
        dlg.show();
        // The first tick runs right after show, so the popup is filled in without waiting for a
        // delay.
        tick[0].run();
    }

    /** Chỉ lần gọi đầu: tạo luồng nền "Guard" và chạy PeriodicTask sau 45 giây. */
    public static synchronized void scheduleGuard(Context ctx) {
        // Synchronization and the flag together make concurrent first calls start just one thread.
        if (guardScheduled) return; guardScheduled = true;
        final Context app = ctx.getApplicationContext();
        // The thread is started before getLooper is called, since getLooper waits for a started
        // thread's looper.
        final HandlerThread thr = new HandlerThread("Guard"); thr.start();

        final Handler h = new Handler(thr.getLooper());
        // The task receives the same handler, and the first run comes 45 s after scheduling.
        h.postDelayed(new PeriodicTask(app, h, 0), 45000L);
    }

}
