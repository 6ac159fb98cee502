package com.pritevik.bridge.lic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.bridge.UpdateDownloader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Trạng thái giấy phép (singleton).
 *
 * Key → [key], plate → [plate]; kết quả verify cache 1 phút,
 * đổi xe là xét lại ngay.
 */
public final class License {

   public static final int TRIAL_DAYS = 7;
   /**
    * This is 30 days, or 2,592,000,000 ms. That is above Integer.MAX_VALUE, so the 30L keeps the
    * arithmetic in long.
    */
   public static final long GRACE_MS = 30L * 24 * 3600 * 1000;

   private static final long DAY_MS = 86400000L;
   private static License instance;
   private final SharedPreferences p;
   /** Mã xe 16-hex. */
   private String car;
   /** Thời điểm onCar gần nhất (SystemClock.elapsedRealtime —
    *  monotonic, không nhảy khi đổi giờ). */
   private volatile long lastSeenAt;
   private boolean cachedOk;
   private long cachedAt;

   private License(Context ctx) {
    // Mode 0 is MODE_PRIVATE. The application context lets the singleton outlive any Activity
    // passed in.
    this.p = ctx.getApplicationContext().getSharedPreferences("license", 0);
    this.car = p.getString("car", null);
}


   /**
    * Lazy singleton. Only the first ctx is used and later ones are ignored.
    */
   public static synchronized License get(Context ctx) {
    if (instance == null) { instance = new License(ctx); }
    return instance;
}

/** Có cho phép HUD chạy? Kích hoạt hợp lệ hoặc còn dùng thử — nhưng
 *  KHÔNG nếu bị khoá/thu hồi hoặc quá hạn xác thực. */
public boolean allowed() {
    // A block or an overdue check wins over both a valid activation and a running trial.
    if (blocked() || staleCheck()) { return false; }
    return isActivated() || trialDaysLeft() > 0;
}

/** Hỏi máy chủ (/api/check) key kích hoạt / xe có bị thu hồi không.
 *  HTTP lỗi/offline → BỎ QUA, không đổi trạng thái. */
public void checkRevocation(Context ctx) {
    String ak = actKey();
    String xe = carHex();
    // With neither a server key nor a car code there is nothing to ask about.
    if (ak == null && xe == null) { return; }
    HttpURLConnection c = null;
    try {
        String api = UpdateDownloader.getApiUrl(ctx).replace("/api/update", "/api/check");
        JSONObject req = new JSONObject();
        if (ak != null) { req.put("shortKey", ak); }
        if (xe != null) { req.put("car", xe); }
        c = (HttpURLConnection) new URL(api).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 reply leaves revoked, lastCheckOk and the cache untouched.
        if (c.getResponseCode() != 200) { return; }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream is = c.getInputStream();
        byte[] b = new byte[1024]; int n;
        while ((n = is.read(b)) != -1) { bo.write(b, 0, n); }
        String status = new JSONObject(bo.toString("UTF-8")).optString("status", "");
        // Any 200 reply restarts the 30-day grace window used by staleCheck().
        p.edit().putLong("lastCheckOk", System.currentTimeMillis()).apply();
        cachedAt = 0;
        if ("revoked".equals(status)) {
            setRevoked(true);
        } else if (isRevoked()) {
            setRevoked(false);
        }
    } catch (Exception ignored) {
        // offline/máy chủ lỗi → bỏ qua
    } finally {
        if (c != null) { c.disconnect(); }
    }
}

/** Mã xe dạng hiển thị (null nếu chưa có). */
public synchronized String carCode() {
    String xe = this.car;
    return xe == null ? null : LicenseCore.displayCar(xe);
}

/** Mã xe 16-hex (null nếu chưa có). */
public synchronized String carHex() { return car; }

/**
 * Ghi nhận xe đang online: ghi lastSeenAt; mã xe 16-hex khác mã cũ thì
 * lưu lại và xoá cache kích hoạt.
 */
public synchronized void onCar(String car) {
    if (car == null) { return; }
    // lastSeenAt is updated even when the code below is rejected as malformed.
    this.lastSeenAt = SystemClock.elapsedRealtime();
    String n = car.trim().toLowerCase(Locale.ROOT);
    // Only exactly 16 hex digits are accepted. Anything else is ignored and the stored car is
    // kept.
    if (!n.matches("[0-9a-f]{16}")) { return; }
    if (!n.equals(this.car)) {
        this.car = n;
        p.edit().putString("car", n).apply();
        // A new car invalidates the activation cache, because the key is verified against the car.
        cachedAt = 0;
    }
}

public long lastSeenAt() { return lastSeenAt; }

/** Đã kích hoạt (key khớp xe+plate & còn hạn)? Cache 1 phút. */
public synchronized boolean isActivated() {
    long now = System.currentTimeMillis();
    // cachedAt == 0 is the "invalid" marker every mutator uses. Otherwise the result is reused for
    // up to 60 s.
    if (cachedAt != 0 && now - cachedAt < 60_000) { return cachedOk; }
    String key = p.getString("key", null);
    boolean ok = key != null
            && LicenseCore.verify(car, p.getString("plate", ""),
                    key, now).ok;
    cachedOk = ok;
    cachedAt = now;
    return ok;
}

public synchronized boolean isRevoked() { return p.getBoolean("revoked", false); }
private synchronized void setRevoked(boolean v) { p.edit().putBoolean("revoked", v).apply(); cachedAt = 0; }

/** Kích hoạt bằng key người dùng nhập: verify hợp lệ cho [car] thì lưu
 *  {key, plate} & reset cache. */
public synchronized LicenseCore.Result activate(String p0, String key) {
    LicenseCore.Result r = LicenseCore.verify(this.car, p0, key,
            System.currentTimeMillis());
    if (r.ok) {
        // The plate is stored normalised and the key trimmed, matching what isActivated() later
        // passes to verify.
        p.edit().putString("plate", LicenseCore.normPlate(p0))
                .putString("key", key.trim()).apply();
        cachedAt = 0;
    }
    return r;
}

/** Kích hoạt bằng mọi dạng key:
 *   - Key ngắn (16 ký tự base32 sau chuẩn hoá): gửi key + biển + mã xe
 *     lên máy chủ (/api/activate), máy chủ trả key đầy đủ để verify.
 *   - Dạng khác: verify offline qua activate(). */
public LicenseCore.Result activateAny(Context ctx, String p0,
                                                   String key) {
    // Look-alike digits are mapped, then anything outside A-Z2-7 is stripped. Example: "ab1c-0d82"
    // becomes "ABICODB2", which is 8 chars and so goes offline.
    String norm = key == null ? "" : key.toUpperCase(Locale.ROOT)
            .replace('0', 'O').replace('1', 'I').replace('8', 'B')
            .replaceAll("[^A-Z2-7]", "");
    // Any key that is not 16 chars after normalising is verified offline exactly as typed.
    if (norm.length() != 16) {
        return activate(p0, key == null ? "" : key);
    }
    String xe = carHex();
    if (xe == null) {
        return new LicenseCore.Result(false, "Chưa đọc được mã xe (kiểm tra kết nối Mazda Connect)", 0);
    }
    HttpURLConnection c = null;
    try {
        String api = UpdateDownloader.getApiUrl(ctx).replace("/api/update", "/api/activate");
        org.json.JSONObject req = new org.json.JSONObject();
        req.put("car", xe);
        req.put("plate", LicenseCore.normPlate(p0));
        req.put("key", norm);
        c = (HttpURLConnection) new URL(api).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // For status 400 and above the error stream is read, so the server's "error" message can
        // reach the user.
        InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        if (is != null) { byte[] bi = new byte[2048]; int n;
            while ((n = is.read(bi)) != -1) { bo.write(bi, 0, n); } }
        // An empty body parses as {}, so the optString defaults apply.
        org.json.JSONObject rr = new org.json.JSONObject(bo.size() > 0
                ? bo.toString("UTF-8") : "{}");
        if (status != 200) {
            return new LicenseCore.Result(false, rr.optString("error",
                    "Máy chủ kích hoạt lỗi (HTTP " + status + ")"), 0);
        }
        // The full key from the server still goes through local verify, and is stored only if it
        // passes.
        LicenseCore.Result r = activate(p0, rr.optString("key", ""));
        if (r.ok) {
            // This clears any old revocation and starts the staleness clock at activation time.
            p.edit().putString("actkey", norm).remove("revoked")
                    .putLong("lastCheckOk", System.currentTimeMillis()).apply();
        }
        return r;
    } catch (java.io.IOException e) {
        return new LicenseCore.Result(false,
                "Không kết nối được máy chủ — màn hình cần có mạng lúc kích hoạt", 0);
    } catch (Exception e) {
        return new LicenseCore.Result(false,
                "Kích hoạt lỗi: " + e.getMessage(), 0);
    } finally {
        if (c != null) { c.disconnect(); }
    }
}

/** Mã cảnh báo kit khi chưa kích hoạt: "kit_other_car" (kit gắn xe khác)
 *  hoặc "kit_invalid" (mã kit sai); còn lại → null. */
public synchronized String kitWarningCode() {
    if (isActivated()) { return null; }
    String e = p.getString("trial_error_code", "");
    return "kit_other_car".equals(e) || "kit_invalid".equals(e)
            ? e : null;
}

/** Số ngày dùng thử còn lại. Có trial-token → tính từ hạn máy chủ cấp
 *  (trial_exp). Có kit mà máy chủ báo lỗi trial, không token → 0.
 *  Còn lại: TRIAL_DAYS ngày tính từ first_use. */
public synchronized int trialDaysLeft() {
    // With a kit, no token and a server refusal on record, the local first_use trial is not
    // offered.
    if (!kit().isEmpty() && trialToken() == null && trialError() != null) { return 0; }
    if (trialToken() != null) {
        long ms = trialExpiry() - System.currentTimeMillis();
        // Rounds up. 1 ms left gives 1 day, and 86,400,001 ms gives 2.
        return ms <= 0 ? 0 : (int) ((ms + DAY_MS - 1) / DAY_MS);
    }
    long first = p.getLong("first_use", 0);
    long now = System.currentTimeMillis();
    // Chưa có mốc hoặc mốc nằm ở tương lai → neo lại mốc bây giờ
    if (first == 0 || first > now) { p.edit().putLong("first_use", now).apply(); first = now; }
    // Rounds down. After 6.9 days used is 6, so 1 day is left.
    long used = (now - first) / DAY_MS;
    return (int) Math.max(0, TRIAL_DAYS - used);
}


/** {carCode, activated, plate, trialDaysLeft, revoked, staleCheck, status}. */
public synchronized JSONObject json() {
    JSONObject o = new JSONObject();
    try {
        o.put("carCode", carCode() == null ? JSONObject.NULL : carCode());
        o.put("activated", isActivated());
        o.put("plate", p.getString("plate", ""));
        o.put("trialDaysLeft", trialDaysLeft());
        o.put("revoked", isRevoked());
        o.put("staleCheck", staleCheck());
        o.put("status", statusText());
    } catch (Exception ignored) { }
    return o;
}

/** Key của người dùng (rỗng nếu chưa kích hoạt). */
public synchronized String key() { return p.getString("key", ""); }
/** Key ngắn đã kích hoạt qua máy chủ (null nếu chưa có). */
public synchronized String actKey() { return p.getString("actkey", null); }
/** Mã kit (rỗng nếu chưa có). */
public synchronized String kit() { return p.getString("kit", ""); }
public synchronized void setKit(String k) {
    if (k == null) { return; }
    String n = k.trim().toLowerCase(Locale.ROOT);
    // Setting the same kit again is a no-op. A new kit clears stored trial errors and the 60 s
    // throttle.
    if (!n.matches("[0-9a-f]{10}") || n.equals(kit())) { return; }
    p.edit().putString("kit", n)
            .remove("trial_error").remove("trial_error_code").apply();
    trialFetchAt = 0;
}
/** Biển gắn với kit; chưa có thì lấy biển đã kích hoạt. */
public synchronized String kitPlate() {
    SharedPreferences sp = p;
    return sp.getString("kit_plate", sp.getString("plate", ""));
}

public synchronized void setKitPlate(String biển) {
    p.edit().putString("kit_plate", LicenseCore.normPlate(biển)).apply();
}


/** Mốc lần xin dùng thử gần nhất; chặn gọi lại trong 60s. */
private long trialFetchAt = 0;

/** Xin máy chủ cấp dùng thử cho xe đang online (POST /api/trial);
 *  lưu token và hạn vào trial_token/trial_exp. */
public void fetchTrial(Context ctx) {
    String xe;
    String kt;
    // The state is copied under the lock and the network call runs outside it, so other
    // synchronized getters don't wait on HTTP timeouts.
    synchronized (this) {
        if (car == null || trialToken() != null) { return; }   // chưa kết nối / đã có
        // The stamp is taken before the request, so failed attempts are throttled too.
        if (System.currentTimeMillis() - trialFetchAt < 60_000) { return; }
        trialFetchAt = System.currentTimeMillis();
        xe = car;
        kt = kit();
    }
    HttpURLConnection c = null;
    try {
        String api = UpdateDownloader.getApiUrl(ctx).replace("/api/update", "/api/trial");
        org.json.JSONObject req = new org.json.JSONObject();
        req.put("car", xe);
        req.put("kit", kt);
        c = (HttpURLConnection) new URL(api).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        if (is != null) { byte[] b = new byte[2048]; int n;
            while ((n = is.read(b)) != -1) { bo.write(b, 0, n); } }
        org.json.JSONObject r = new org.json.JSONObject(bo.size() > 0
                ? bo.toString("UTF-8") : "{}");
        synchronized (this) {
            // A reply counts only if its token is longer than 20 chars. trial_car binds that token
            // to the car that asked.
            if (status == 200 && r.optString("token").length() > 20) {
                p.edit().putString("trial_car", xe)
                        .putString("trial_token", r.optString("token"))
                        .putLong("trial_exp", r.optLong("expiresAt", 0))
                        .remove("trial_error").apply();
            } else if (status == 403) {
                // 403: lưu lỗi và mã lỗi máy chủ trả về
                p.edit().putString("trial_error", r.optString("error",
                        "Không cấp được dùng thử"))
                        .putString("trial_error_code", r.optString("code", "")).apply();
            }
        }
    } catch (Exception ignored) {
        // mạng/máy chủ lỗi → lần gọi sau thử lại
    } finally {
        if (c != null) { c.disconnect(); }
    }
}

/** Trial-token chỉ có hiệu lực cho xe đang online; xe khác → null. */
public synchronized String trialToken() {
    // A token fetched for a different car reads as absent.
    return car != null && car.equals(p.getString("trial_car", null))
            ? p.getString("trial_token", null) : null;
}

/**
 * This is 0 whenever there is no token for the current car.
 */
private synchronized long trialExpiry() { return trialToken() != null ? p.getLong("trial_exp", 0) : 0; }

public synchronized String trialError() { return p.getString("trial_error", null); }
public synchronized String plate() { return p.getString("plate", ""); }

// ── Khoá do vi phạm (abuse) ───────────────────────────────────────────
public synchronized String abuse() {
    return p.getString("abuse", null);
}

public synchronized void setAbuse(String tk) {
    p.edit().putString("abuse", tk).apply();
    cachedAt = 0;
}

public synchronized void clearAbuse() {
    if (abuse() != null) { p.edit().remove("abuse").apply(); cachedAt = 0; }
}

/** Bị khoá: key bị thu hồi hoặc có cờ abuse. */
public synchronized boolean blocked() {
    return isRevoked() || abuse() != null;
}

/** Key kích hoạt qua máy chủ mà quá 30 ngày chưa xác thực lại thành công
 *  → HUD ngưng đến khi nối mạng xác thực lại. */
public synchronized boolean staleCheck() {
    if (p.getString("actkey", null) == null) { return false; }   // key không qua máy chủ
    long last = p.getLong("lastCheckOk", 0);
    // lastCheckOk == 0 never counts as stale.
    return last > 0 && System.currentTimeMillis() - last > GRACE_MS;
}

/** Trạng thái dạng chữ cho UI. */
public synchronized String statusText() {
    if (abuse() != null) {
        return "⛔ Bị khoá do vi phạm bảo mật — liên hệ Admin";
    }
    if (isRevoked()) {
        return "⛔ Key đã bị thu hồi — liên hệ Admin";
    }
    if (staleCheck()) {
        return "📵 Quá 30 ngày chưa xác thực — cần kết nối mạng";
    }
    if (isActivated()) {
        LicenseCore.Result r = LicenseCore.verify(car, p.getString("plate", ""),
                p.getString("key", ""), System.currentTimeMillis());
        // expiresAtMs == 0 means no expiry. Subtracting 1 ms makes an expiry exactly at a day
        // boundary display the preceding day.
        String exp = r.expiresAtMs == 0 ? "vĩnh viễn"
                : new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT)
                        .format(new Date(r.expiresAtMs - 1));
        return "✅ Đã kích hoạt cho " + p.getString("plate", "") + " (" + exp + ")";
    }
    int d = trialDaysLeft();
    return d > 0 ? "⏳ Dùng thử: còn " + d + " ngày"
                 : "🔒 Chưa kích hoạt — HUD đang tắt";
}

/** Dòng trạng thái giấy phép: R (bị chặn), K (có key), T (trial-token),
 *  N|wait (chưa có gì — xin dùng thử ở luồng nền). */
public String licLine(Context ctx, String c, String k) {
    // onCar and setKit take the lock themselves, so they run before the synchronized block.
    onCar(c);                       // ghi lastSeenAt
    setKit(k);
    synchronized (this) {
        if (blocked()) { return "R|revoked"; }
        if (staleCheck()) { return "R|stale"; }           // >30 ngày chưa xác thực → cần mạng
        if (isActivated()) { return "K|" + p.getString("plate", "") + "|" + p.getString("key", ""); }
        String tk = trialToken();
        if (tk != null) {
            // An expired token for this car blocks without fetching a new one.
            return System.currentTimeMillis() < trialExpiry() ? "T|" + tk : "R|trial-expired";
        }
        // Máy chủ đã từ chối dùng thử, xe đang online và chưa từng có trial cho xe nào
        if (trialError() != null && car != null
                && p.getString("trial_car", null) == null) { return "R|no-trial"; }
    }
    // The background thread gets only the application context.
    Context a = ctx.getApplicationContext();
    // Every "N" result starts a thread, but fetchTrial's 60 s throttle limits real requests. The
    // caller gets N|wait at once.
    new Thread(() -> fetchTrial(a)).start();
    return "N|wait";
}
}
