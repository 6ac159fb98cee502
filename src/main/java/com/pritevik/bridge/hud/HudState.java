/*
 * Holds the latest navigation, speed-limit, alert, gear and GPS-street values in one process-wide
 * instance and turns them into the four-field line "icon|distance|1|text" that composeFrame
 * returns and keeps in frame. Each input carries a millisecond timestamp and counts only while
 * younger than its own TTL, so stale data drops out without being cleared. composeFrame picks one
 * source by priority: a cached external frame, the hold pattern, a fresh alert, the gear display,
 * fresh navigation, then the idle mode. Mode and width are stored in SharedPreferences; the other
 * fields live in memory and are guarded by synchronized methods or by locking the instance.
 */
package com.pritevik.bridge.hud;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Trang thai HUD: dieu huong, gioi han toc do, canh bao, so xe va ten duong GPS.
 * Ghep thanh dong "icon|khoang cach|1|chu" gui len HUD.
 */
public final class HudState {
    public static HudState instance;

    public int navIcon = 1;
    public int navDistM = -1;
    public String navStreet = "";
    public String navEta = "";
    public long navUpdateMs = 0;      // 0 = chua co dieu huong
    private static final long NAV_TTL_MS = 15_000;

    public int speedLimit = 0;        // 0 = chua biet
    public long speedLimitMs = 0;
    private static final long SPEED_TTL_MS = 120_000;
    public String alertText = "";
    public int alertDistM = -1;
    public long alertMs = 0;
    private static final long ALERT_TTL_MS = 8_000;

    public String frame = "";

    // Ten duong tu GPS + Geocoder
    public String gpsStreet = "";
    public long gpsStreetMs = 0;
    private static final long GPS_STREET_TTL_MS = 60_000;

    private static final long HOLD_MS_H = 20_000;
    public long holdStartMs = 0, holdUntilMs = 0;

    public final SharedPreferences prefs;

    /**
     * Codes that formatLine passes through in addition to the direction range 37..48 accepted by
     * isKnownCode; any other code is sent as 1.
     */
    public static final int[] knownCodes = {1,2,3,4,5,7,8,9,10,11,13,14,15,16,17,30,33,34};

    public final synchronized boolean isDisplayOn() { return prefs.getBoolean("display_on", true); }

    /**
     * The first caller creates the instance from the application context; later calls return that
     * same object whatever context they pass.
     */
    public static synchronized HudState getInstance(Context c) {
        if (instance == null) instance = new HudState(c.getApplicationContext());
        return instance;
    }

    public HudState(Context c) {
        prefs = c.getSharedPreferences("hud", Context.MODE_PRIVATE);
    }

    public final synchronized int getMode() { return prefs.getInt("mode", 2); }
    public final synchronized int getWidth() { return prefs.getInt("width", 21); }

    /**
     * Values outside 1..3 are ignored and the stored mode, default 2, stays. composeFrame shows a
     * fixed frame for 3, the GPS street for 2 and the gear line otherwise.
     */
    public final synchronized void setMode(int m) {
        if (m < 1 || m > 3) return;
        prefs.edit().putInt("mode", m).apply();
    }
    /**
     * Width caps the folded text length in composeFrame; values outside 8..40 are ignored, so the
     * default 21 or the last valid value stays.
     */
    public final synchronized void setWidth(int w) {
        if (w < 8 || w > 40) return;
        prefs.edit().putInt("width", w).apply();
    }

    public final synchronized void setAlert(String text, int distM) {
        alertText = text == null ? "" : text;
        alertDistM = distM;
        alertMs = System.currentTimeMillis();
    }

    /**
     * Ages are now minus the timestamp, or -1 when the timestamp is still 0, so a reader can apply
     * its own freshness rule. A JSON error is swallowed and the fields added before it are
     * returned.
     */
    public final synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            json.put("frame", frame);
            json.put("mode", getMode());
            json.put("gear", gear);
            json.put("navIcon", navIcon);
            json.put("navDistM", navDistM);
            json.put("navStreet", navStreet);
            json.put("navStreetFolded", ArrowTemplates.stripAccents(navStreet));
            json.put("navEta", navEta);
            json.put("navAgeMs", navUpdateMs == 0L ? -1L : now - navUpdateMs);
            json.put("speedLimit", speedLimit);
            json.put("speedLimitAgeMs", speedLimitMs == 0L ? -1L : now - speedLimitMs);
            json.put("alertText", alertText);
            json.put("alertDistM", alertDistM);
            json.put("alertAgeMs", alertMs == 0L ? -1L : now - alertMs);
            json.put("gpsStreet", gpsStreet);
            json.put("gpsStreetAgeMs", gpsStreetMs != 0L ? now - gpsStreetMs : -1L);
            json.put("width", getWidth());
        } catch (Exception ignored) { }
        return json;
    }

    // Khung co dinh tu ben ngoai: thay cho composeFrame cho den khi het han (1..30s)
    public String cachedFrame;
    public long cachedFrameUntilMs;

    public final synchronized void cacheFrame(int icon, int distM, int ttlSec, String street) {
        // The distance is clamped to 0..65000 and sent without formatLine's x10 scaling. An
        // unknown icon becomes 1, '|' and line breaks are replaced so the line keeps four fields,
        // and the street is capped at 40 characters as in formatLine.
        distM = Math.max(0, Math.min(distM, 65000));
        boolean known = false;
        // Validity here is checked against the first column of ArrowCheckStore.maneuverTable, with
        // each row's first element cast to int.
        for (Object[] r : ArrowCheckStore.maneuverTable) { if ((int)r[0]==icon){known=true;break;} }
        int safe = known ? icon : 1;
        String st = ArrowTemplates.stripAccents(street == null ? "" : street)
                .replace('|', '/').replace('\n', ' ');
        if (st.length() > 40) st = st.substring(0, 40);
        cachedFrame = safe + "|" + distM + "|1|" + st;
        // The TTL is clamped to 1..30 s, so ttlSec 0 gives 1 s and 90 gives 30 s. Until then,
        // composeFrame returns cachedFrame unchanged.
        cachedFrameUntilMs = System.currentTimeMillis()
                + Math.max(1, Math.min(ttlSec, 30)) * 1000L;
    }

    // Nhom icon: 1, 2 hoac 3; icon huong 37..48 theo goc
    public static int turnSide(int icon) {
        switch (icon) {
            case 2: case 4: case 11: case 13: case 15: case 33:
                return 2;
            case 3: case 5: case 9: case 10: case 14: case 34:
                return 3;
            default:
                if (icon >= 37 && icon < 49) {
                    // Each step above 37 adds 30 degrees, and the +720 keeps the value
                    // non-negative before the modulo. For example, icon 40 gives 90 degrees and
                    // group 3, icon 43 gives 180 and group 1, and icon 37 gives 0 and group 2.
                    int deg = ((icon - 37) * 30 + 720) % 360;
                    if (deg > 15 && deg <= 150) return 3;
                    if (deg > 150 && deg < 210) return 1;
                    return 2;
                }
                return 1;
        }
    }

    public static String formatLine(int icon, int distM, String street) {
        int code = isKnownCode(icon) ? icon : 1;
        // The distance is clamped to 0..3270 and sent times ten, so 1234 becomes 12340 and
        // anything above 3270 becomes 32700. '|' and line breaks are replaced so the line always
        // has four fields.
        int dist = Math.max(0, Math.min(distM, 3270)) * 10;
        String st = ArrowTemplates.stripAccents(street).replace('|', '/').replace('\n', ' ').trim();
        if (st.length() > 40) st = st.substring(0, 40);
        return code + "|" + dist + "|1|" + st;
    }

    public static String formatDistance(int distM) {
        // From 10000 m the value is whole kilometres, e.g. 12400 gives "12km". Below that it has
        // one decimal with a comma: 4560 rounds to 46 tenths and gives "4,6km", while 9960 gives
        // "10,0km".
        if (distM >= 10000) {
            return Math.round(distM / 1000.0) + "km";
        }
        long tenths = Math.round(distM / 100.0);
        return tenths / 10L + "," + tenths % 10L + "km";
    }

    public static int bearingToCode(int deg) {
        // The double modulo maps negatives into 0..359 (-90 becomes 270). Adding 15 before
        // dividing by 30 rounds to the nearest sector: 270 gives 46, and 350 gives 12 % 12 = 0, so
        // code 37.
        deg = ((deg % 360) + 360) % 360;
        return ((deg + 15) / 30) % 12 + 37;
    }

    // Hien khung thu trong 20s
    public final synchronized void extendHold() {
        // Each call restarts the 20 s window in which composeFrame shows only the test pattern.
        holdStartMs = System.currentTimeMillis();
        holdUntilMs = holdStartMs + HOLD_MS_H;
    }

    public final synchronized String composeFrame(int action, int screen) {
        // An active cached frame wins over everything, and the gear tracking below is skipped
        // while it lasts.
        if (cachedFrame != null && System.currentTimeMillis() < cachedFrameUntilMs)
            return cachedFrame;
        int iconCode = screen >= 1 ? navIcon : turnSide(navIcon);

        // Theo doi so xe (1=P, 2=R, 3=N, 4=D)
        long now = System.currentTimeMillis();
        // A new gear is taken only for action 1..4 and only when it differs from the current one.
        // Leaving reverse stamps reverseSeenMs, and entering P stamps parkSinceMs (it is cleared
        // otherwise). driveSinceMs gets now unless gear was still -1, so the first gear seen does
        // not count as a fresh change.
        if (action != -1 && action != 0 && action >= 1 && action <= 4
                && action != gear) {
            boolean wasReboot = (gear == -1);
            if (gear == 2) reverseSeenMs = now;
            gear = action; parkSinceMs = action == 1 ? now : 0; driveSinceMs = wasReboot ? 0 : now;
        }

        // Freshness windows are 15 s for navigation, 2 min for the speed limit and 8 s for alerts;
        // the limit also needs a value above 0.
        boolean navFresh   = navUpdateMs > 0 && (now - navUpdateMs) < NAV_TTL_MS;
        boolean speedFresh = speedLimit > 0  && (now - speedLimitMs) < SPEED_TTL_MS;
        boolean alertFresh = alertMs > 0        && (now - alertMs) < ALERT_TTL_MS;
        String limitTxt = speedFresh ? String.valueOf(speedLimit) : "";

        boolean streetFresh = !gpsStreet.isEmpty() && (now - gpsStreetMs) < GPS_STREET_TTL_MS;
        int w = getWidth();

        if (now < holdUntilMs) {
            long dt = now - holdStartMs;
            // The first 10 s of the hold show the plain pattern, and the remaining 10 s show the
            // other one.
            boolean warn = dt >= 10_000;
            String pattern = warn ? "\u0103123456789\u01031234567890\u0103" : "1234567890123456789012345678901234567890";
            frame = "1|0|1|" + pattern;
            return frame;
        }

        if (alertFresh) {
            // An empty alert text falls back to "CAM " plus the limit, which is blank when no
            // fresh limit exists.
            String alertTxt = alertText.isEmpty() ? "CAM " + limitTxt : alertText;
            String folded = foldAndClip(alertTxt, w);
            int dist = alertDistM >= 0 ? alertDistM : 0;
            frame = formatLine(1, dist, folded);
        } else if (gear == 1 || gear == 2 || gear == 3 ||
                   (gear == 4 && driveSinceMs > 0 && (now - driveSinceMs) < 3_000)) {
            String autoLine = "";
            switch (gear) {
                case 3: autoLine = "N"; break;
                case 2: autoLine = "R"; break;
                case 1: autoLine = "P"; break;
                case 4: autoLine = "D"; break;
            }
            if (navFresh) {
                frame = formatLine(iconCode, navDistM, autoLine);
            } else {
                String folded = joinAlternating(limitTxt, autoLine, w, now);
                frame = formatLine(1, 0, folded);
            }
        } else if (navFresh) {
            // Above 3270 m formatLine's distance field saturates, so the distance also goes into
            // the text. For example, 12400 m shows "12km".
            String distStr = navDistM > 3270 ? formatDistance(navDistM) : null;
            String routeLine;
            if (distStr != null && !limitTxt.isEmpty()) {
                routeLine = distStr + " GH " + limitTxt;
            } else if (distStr != null) {
                routeLine = distStr;
            } else if (!limitTxt.isEmpty()) {
                routeLine = "GH " + limitTxt;
            } else {
                routeLine = null;
            }
            if (routeLine != null) {
                String folded = joinAlternating(routeLine,
                        abbreviateStreet(navStreet), w, now);
                frame = formatLine(iconCode, navDistM, folded);
            } else {
                String folded = foldAndClip(abbreviateStreet(navStreet), w);
                frame = formatLine(iconCode, navDistM, folded);
            }
        } else {
            int mode = getMode();
            // Mode 3 bypasses formatLine and returns a fixed line whose third field is 0.
            if (mode == 3) {
                frame = "3|300|0|";
            } else if (mode == 2 && streetFresh) {
                String folded = joinAlternating(limitTxt, abbreviateStreet(gpsStreet), w, now);
                frame = formatLine(1, 0, folded);
            } else {
                String autoLine = "";
                switch (gear) {
                    case 3: autoLine = "N"; break;
                    case 2: autoLine = "R"; break;
                    case 1: autoLine = "P"; break;
                    case 4: autoLine = "D"; break;
                }
                String folded = joinAlternating(limitTxt, autoLine, w, now);
                frame = formatLine(1, 0, folded);
            }
        }
        return frame;
    }

    /**
     * -1 until composeFrame sees an action 1..4; the switches map 1 to P, 2 to R, 3 to N and 4 to
     * D.
     */
    public int gear = -1;
    public long parkSinceMs = 0;
    public long driveSinceMs = 0;
    public long reverseSeenMs = 0;   // moc roi khoi so lui

    /** Trạng thái HUD. */
    public boolean connected; public int rpm, temperature, speed;

    public static boolean isKnownCode(int n) {
        if (n >= 37 && n < 49) return true;
        for (int k : knownCodes) if (k == n) return true;
        return false;
    }

    // Ghep "<stickyPrefix> · <alt>"; neu qua rong thi luan phien: alt 6s, stickyPrefix 3s
    public static String joinAlternating(String stickyPrefix, String alt,
                                         int max, long now) {
        if (stickyPrefix == null || stickyPrefix.isEmpty())
            return foldAndClip(alt, max);
        String joined = ArrowTemplates.stripAccents(stickyPrefix + " · " + alt);
        if (joined.length() <= max) return joined;
        // The cycle is 9 s of wall-clock time. At now = 14000 ms, 14 % 9 = 5 shows alt; at 15000
        // ms, 6 shows the prefix.
        return ((now / 1000) % 9) < 6
                ? foldAndClip(alt, max)
                : foldAndClip(stickyPrefix, max);
    }
    public static String foldAndClip(String raw, int max) {
        String f = ArrowTemplates.stripAccents(raw).trim();
        if (f.length() > max) f = f.substring(0, max);
        return f;
    }

    public final synchronized long getParkedDurationMs() {
        // Returns -1 unless the current gear is P with a recorded start.
        return (gear == 1 && parkSinceMs > 0) ? System.currentTimeMillis() - parkSinceMs : -1;
    }

    // Viet tat loai duong (Duong, Quoc lo, Tinh lo, ...)
    public static String abbreviateStreet(String s) {
        if (s == null) return "";
        s = s.trim();
        // Each pattern needs its trailing space, so a bare "Đường" at the end is kept. "Quốc lộ
        // 1A" becomes "QL1A" with no gap, while "Đại lộ X" keeps one.
        s = s.replace("Đường ", "Đ. ")
             .replace("đường ", "Đ. ")
             .replace("Quốc lộ ", "QL")
             .replace("Quốc Lộ ", "QL")
             .replace("Tỉnh lộ ", "TL")
             .replace("Tỉnh Lộ ", "TL")
             .replace("Đại lộ ", "ĐL ")
             .replace("Đại Lộ ", "ĐL ")
             .replace("Xa lộ ", "XL ")
             .replace("Xa Lộ ", "XL ")
             .replace("Cao tốc ", "CT ")
             .replace("Cao Tốc ", "CT ")
             .replace("Hẻm ", "H.")
             .replace("Ngõ ", "Ng.");
        return s;
    }
}
