/*
 * Turns Google Maps and Waze notifications into state for the HUD. onNotificationPosted sends Maps
 * notifications to handleMaps, which reads a distance, a street and a turn side from the text. It
 * then picks an arrow code from the large icon through a chain of sources and writes the result,
 * with a timestamp, into the shared HudState under that object's lock. When a Maps navigation
 * notification is removed, or rescanActive finds none, navUpdateMs is zeroed. Waze notifications
 * can only raise camera or police alerts. Icons with no fixed code are queued in the "arrowbook"
 * preferences for ArrowBookSync, and every log line goes to a 30-line memory deque and to
 * navlog.txt once onListenerConnected has set the file.
 */
package com.pritevik.bridge.hud;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.bridge.ApiCompat;
import nav.NavIntents;

/**
 * Đọc thông báo dẫn đường của Google Maps / Waze.
 * Lần đầu phải cấp "Quyền đặc biệt: Truy cập thông báo" trong Cài đặt thì mới nhận được.
 */
public class NavListener extends NotificationListenerService {
    /**
     * Keys are the hex strings made by hashOf from an icon's pixels, and values are HUD arrow
     * codes. decideImage and handleMaps consult this table only after a manual fix stored under
     * the same key in the "arrowfix" preferences.
     */
    private static final Map<String, Integer> KNOWN = new HashMap<>();
    private static final String TAG = "HudNavListener";

    static {
        KNOWN.put("157820cf54f09ac5", 3);
        KNOWN.put("a66cd85b87953c98", 5);
        KNOWN.put("a80ca0a52c3a5d01", 2);
        KNOWN.put("b6a4d2ae59c680f7", 13);
        KNOWN.put("cc46bbbb66871018", 34);
        KNOWN.put("3b451582775070fa", 33);
        KNOWN.put("d005d7905c66fd13", 1);

        // Entries from here on may be given as a bearing in degrees, which HudState.bearingToCode
        // turns into a code, rather than as a fixed code.
        KNOWN.put("25b12a1e35e0acf2", HudState.bearingToCode(270));
        KNOWN.put("41fa892e3455694f", HudState.bearingToCode(90));
        KNOWN.put("3623b439ce1a31df", HudState.bearingToCode(180));
        KNOWN.put("c77960bf69cc603f", HudState.bearingToCode(135));
        KNOWN.put("8119964355ec7db8", 9);  // Bẻ gắt phải
        KNOWN.put("1ffbe76ccbeb9458", 4);
        KNOWN.put("7e06cfc930ef08b7", 14);  // Đi vào bên phải
        KNOWN.put("f25e52d5302a31f1", 14); // Đi vào bên phải
        KNOWN.put("f53676457f89ba9a", 1);
        KNOWN.put("b73d92793ed5b2de", 7);  // Nhập vào bên trái
        KNOWN.put("8e19bd7d87fb7d54", HudState.bearingToCode(0));  // Đi thẳng
        KNOWN.put("93cbf30bc21aabb1", 4);  // Rẽ trái lối ra
        KNOWN.put("7f08d863dc870913", 1);
    }

    /**
     * Compared with StatusBarNotification.getPackageName to route each notification.
     */
    static final String MAPS = "com.google.android.apps.maps";
    static final String WAZE = "com.waze";
    /**
     * Matches a number with an optional dot or comma decimal part, then a km or m unit. The
     * trailing word boundary stops "5 min" from matching as metres.
     */
    private static final Pattern DIST = Pattern.compile(
            "([0-9]+(?:[.,][0-9]+)?)\\s*(km|m)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Set by both onListenerConnected and saveSample to the same "maps_icons" folder, and stays
     * null until one of them runs.
     */
    static File iconDir;

    /** Các dòng log gần nhất (tối đa 30), mới nhất ở đầu. */
    private static final Deque<String> RECENT = new ArrayDeque<>();
    /**
     * Stays null until onListenerConnected. Until then appendFile writes nothing and fileDump
     * returns its placeholder.
     */
    private static File logFile;
    /**
     * Runs on the main looper. onListenerConnected posts refresh on it and onListenerDisconnected
     * removes it, and getHandler exposes it to other code.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new androidx.activity.j_2(9, this);

    public static Handler getHandler(NavListener listener) {
        return listener.handler;
    }

    /**
     * Static entry point so other code can make a given listener replay its active notifications.
     */
    public static void rescan(NavListener listener) {
        listener.rescanActive();
    }

    /**
     * Chọn mã mũi tên cho ảnh, trả {mã, cách chọn}. Thứ tự: chỉnh tay > bảng có sẵn > sổ chung >
     * góc vòng xuyến > so mẫu Material > đoán theo hình.
     */
    public static String[] decideImage(Context context, String cacheKey, Bitmap icon) {
        // A stored value of 0 means no manual fix. A null key skips the lookup, and it also misses
        // KNOWN because no null key is ever put there.
        int dbCode = 0;
        if (cacheKey != null) {
            dbCode = context.getSharedPreferences("arrowfix", Context.MODE_PRIVATE).getInt(cacheKey, 0);
        }

        int code;
        String path;
        if (dbCode != 0) {
            code = dbCode;
            path = "chỉnh tay";
        } else {
            Integer known = KNOWN.get(cacheKey);
            if (known != null) {
                code = known;
                path = "bảng có sẵn trong app";
            } else {
                // A result of 0 from the shared book counts as no entry, so the image-based steps
                // run next.
                int shared = ArrowBookSync.sharedCode(context, cacheKey);
                if (shared != 0) {
                    code = shared;
                    path = "sổ chung các xe / tự học";
                } else if (icon == null) {
                    code = 1;
                    path = "không đọc được ảnh";
                } else {
                    // A negative result means no roundabout exit angle could be measured, and
                    // template matching is tried next.
                    int bearing = NavListener.roundaboutAngle(icon);
                    StringBuilder sb;
                    if (bearing >= 0) {
                        code = HudState.bearingToCode(bearing);
                        sb = new StringBuilder("đo góc bùng binh: lối ra ");
                        sb.append(bearing);
                        sb.append("°");
                        path = sb.toString();
                    } else {
                        ArrowMatch arrowMatch = templateMatch(icon);
                        // A match whose hudCode is 0 is not used. Its text is kept only as an
                        // uncertain note next to the shape guess.
                        if (arrowMatch != null && arrowMatch.hudCode() != 0) {
                            code = arrowMatch.hudCode();
                            sb = new StringBuilder("so mẫu Material: ");
                            sb.append(arrowMatch);
                            path = sb.toString();
                        } else {
                            int[] cls = classifyArrow(icon);
                            code = cls[0];
                            sb = new StringBuilder("đoán theo hình");
                            String note;
                            if (arrowMatch != null) {
                                StringBuilder noteSb = new StringBuilder(" (mẫu chưa chắc: ");
                                noteSb.append(arrowMatch);
                                noteSb.append(")");
                                note = noteSb.toString();
                            } else {
                                note = "";
                            }

                            sb.append(note);
                            path = sb.toString();
                        }
                    }
                }
            }
        }

        // The code comes back as a decimal string in element 0 and a readable description in
        // element 1. For example, a measured exit at 90 degrees gives {bearingToCode(90), "đo góc
        // bùng binh: lối ra 90°"}.
        return new String[]{String.valueOf(code), path};
    }

    /**
     * Returns a more precise arrow code than the one passed in, or 0 to keep that code. For
     * example, "Keep right at the fork" has no roundabout words and has side 3. No U-turn or exit
     * words appear, but "keep right" matches the fork list, so the result is 14.
     */
    public static int fineFromText(String text, int code) {
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (!t.contains("vòng xuyến") && !t.contains("bùng binh") && !t.contains("vòng xoay")
                && !t.contains("roundabout")) {
            int side = sideOf(t);
            if (side == 0) {
                // A category of 1 from code is dropped. Any side other than 2 or 3 ends at 0 below,
                // unless the text says U-turn.
                side = HudState.turnSide(code) == 1 ? 0 : HudState.turnSide(code);
            }

            boolean left = side == 2;
            boolean right = side == 3;
            // The U-turn check comes before the side check, so a U-turn with no side named still
            // returns 13. The phrase lists below are tried in order, which means text containing
            // both "exit" and "fork" gives an exit code.
            if (has(t, "quay đầu", "u-turn", "make a u")) {
                return right ? 10 : 13;
            } else if (!left && !right) {
                return 0;
            } else if (has(t, "lối ra", "đường nối", "đường dẫn", "exit", "ramp")) {
                return right ? 5 : 4;
            } else if (has(t, "ngã ba", "giữ bên", "đi về bên", "đi về phía bên", "giữ làn", "keep left", "keep right", "fork")) {
                return right ? 14 : 15;
            } else if (has(t, "chếch", "rẽ nhẹ", "hơi rẽ", "slight")) {
                return right ? 5 : 4;
            } else if (has(t, "ngoặt", "rẽ gắt", "sharp")) {
                return right ? 9 : 11;
            } else {
                return has(t, "nhập vào", "nhập làn", "merge") ? (right ? 30 : 7) : 0;
            }
        } else if (code >= 37 && code < 49) {
            // Inside a roundabout, codes from 37 to 48 are kept as they are by returning 0.
            return 0;
        } else {
            // For a roundabout the side is taken from the text or else from the code, and then
            // mapped to an exit bearing: right gives 90, left gives 270, and anything else gives
            // 180.
            int side = sideOf(t);
            if (side == 0) {
                side = HudState.turnSide(code);
            }

            return HudState.bearingToCode(side == 3 ? 90 : (side == 2 ? 270 : 180));
        }
    }

    /**
     * Returns the smallest index at which any needle occurs, or -1 when none occurs.
     */
    private static int firstOf(String text, String... needles) {
        int res = -1;

        for (String n : needles) {
            int i = text.indexOf(n);
            if (i >= 0 && (res < 0 || i < res)) {
                res = i;
            }
        }

        return res;
    }

    private static boolean has(String text, String... needles) {
        for (String n : needles) {
            if (text.contains(n)) {
                return true;
            }
        }

        return false;
    }

    /** Khoá của ảnh: băm toàn bộ điểm ảnh. */
    private static String hashOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        // Allocates one int per pixel, so memory grows with the icon's area.
        int[] px = new int[w * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Runs a polynomial hash (h = h*31 + pixel) over every ARGB value in row order. Identical
        // bitmaps therefore share a key, and changing any pixel value changes the running value.
        long h = 1125899906842597L;

        for (int p : px) {
            h = h * 31L + p;
        }

        return Long.toHexString(h);
    }

    public static File iconDir() {
        return iconDir;
    }

    /**
     * Gives 2 for a left turn phrase and 3 for a right turn phrase, otherwise 0. Left is checked
     * first, so text naming both sides gives 2.
     */
    public static int iconFromText(String text) {
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (!t.contains("rẽ trái") && !t.contains("quẹo trái") && !t.contains("turn left")) {
            return !t.contains("rẽ phải") && !t.contains("quẹo phải") && !t.contains("turn right") ? 0 : 3;
        } else {
            return 2;
        }
    }

    /**
     * Điểm ảnh đục và sáng (độ sáng > 128).
     */
    private static boolean isInk(int px) {
        // Pixels at or below half opacity are never ink, whatever their colour.
        if (Color.alpha(px) <= 128) {
            return false;
        } else {
            // Integer luma uses 30/59/11 percent weights. For example, pure red (255,0,0) gives
            // 7650/100 = 76, so it does not count as ink.
            int luma = (Color.red(px) * 30 + Color.green(px) * 59 + Color.blue(px) * 11) / 100;
            return luma > 128;
        }
    }

    private static boolean isMapsNav(Notification n) {
        // Below Android O only the category is checked. From O onward a channel id containing
        // "foreground" also counts.
        if ("navigation".equals(n.category)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ch = n.getChannelId();
            return ch != null && ch.contains("foreground");
        } else {
            return false;
        }
    }

    private static boolean isWhite(int px) {
        if (Color.alpha(px) <= 128) {
            return false;
        } else {
            int luma = (Color.red(px) * 30 + Color.green(px) * 59 + Color.blue(px) * 11) / 100;
            // The threshold is higher than in isInk, so every white pixel is also ink. A gray of
            // 180, for example, is ink but not white.
            return luma > 200;
        }
    }

    /**
     * Ảnh mũi tên rẽ của Google Maps nằm ở large icon; trả về bitmap của nó, null nếu không có.
     */
    private Bitmap largeIconBitmap(Notification n) {
        try {
            Icon icon = n.getLargeIcon();
            if (icon == null) {
                return null;
            } else {
                // The listener service itself is the Context used to load the icon.
                Drawable d = icon.loadDrawable(this);
                if (d == null) {
                    return null;
                } else if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                    return ((BitmapDrawable) d).getBitmap();
                } else {
                    // Intrinsic sizes are -1 for drawables with no size, so each side is clamped
                    // to at least 1 pixel before the bitmap is created.
                    int w = Math.max(1, d.getIntrinsicWidth());
                    int h = Math.max(1, d.getIntrinsicHeight());
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    d.setBounds(0, 0, w, h);
                    d.draw(canvas);
                    return bmp;
                }
            }
        } catch (Exception e) {
            // Any failure while loading or drawing is reported as no icon.
            return null;
        }
    }

    /**
     * Khoảng cách (mét) đầu tiên trong chuỗi, -1 nếu không có.
     */
    public static int parseDistM(String title) {
        if (title == null) {
            return -1;
        } else {
            // Only the first match is used. "1,2 km rồi 300 m" gives 1.2 * 1000 = 1200.
            Matcher m = DIST.matcher(title);
            if (!m.find()) {
                return -1;
            } else {
                try {
                    double v = Double.parseDouble(m.group(1).replace(',', '.'));
                    // Metres are rounded, so "0.35 km" gives 350 and "12.6 m" gives 13.
                    return (int) Math.round(m.group(2).equalsIgnoreCase("km") ? v * 1000.0 : v);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
    }

    /**
     * Rút phần tên phố sau "Về hướng …". Trả nguyên nếu không khớp.
     */
    public static String cleanStreet(String title) {
        String t = title == null ? "" : title.trim();
        String lower = t.toLowerCase(Locale.ROOT);
        // The phrase with a space on each side can appear anywhere in the string. The part after
        // it is returned, and the index found in the lower-cased copy is applied to the original
        // text.
        int i = lower.indexOf(" về hướng ");
        if (i >= 0) {
            return t.substring(i + 10).trim();
        } else {
            // Prefixes are tried in this order and the first one that matches wins. For example,
            // "Vào X" returns "X".
            String[] prefixes = new String[]{"về hướng ", "đi về hướng ", "vào ", "tiếp tục đi trên ", "đi tiếp trên "};

            for (String p : prefixes) {
                if (lower.startsWith(p)) {
                    return t.substring(p.length()).trim();
                }
            }

            return t;
        }
    }

    /** Tối đa n dòng cuối của file log. */
    public static synchronized String fileDump(int n) {
        // Shares the class lock with appendFile, so a read never sees a half-trimmed file.
        if (logFile != null && logFile.exists()) {
            try {
                List<String> all = Files.readAllLines(logFile.toPath());
                // When n is larger than the line count, the whole file is returned.
                return androidx.activity.g_2.joinLines(all.subList(Math.max(0, all.size() - n), all.size()));
            } catch (Exception e) {
                return "loi: " + e.getMessage();
            }
        } else {
            return "(chua co log)";
        }
    }

    private static synchronized void appendFile(String line) {
        if (logFile != null) {
            try {
                // File quá lớn: bỏ nửa đầu, cắt tại đầu dòng kế tiếp.
                if (logFile.length() > 400000L) {
                    // The whole file is read into memory once it passes 400000 bytes.
                    byte[] all = Files.readAllBytes(logFile.toPath());

                    int cut;
                    // Walks forward from the midpoint to the next newline byte (10), so the kept
                    // part starts on a whole line. If there is no newline after the midpoint, cut
                    // reaches the end and the file is emptied.
                    for (cut = all.length / 2; cut < all.length && all[cut] != 10; ++cut) {
                    }

                    ApiCompat.writeBytes(logFile.toPath(), Arrays.copyOfRange(all, Math.min(all.length, cut + 1), all.length), new OpenOption[0]);
                }

                // Adds only month and day here, because callers already start their lines with the
                // time from ts().
                String stamp = (new SimpleDateFormat("MM-dd ", Locale.ROOT)).format(new Date());

                // Opens in append mode. Any I/O failure above or here drops the line silently.
                try (Writer w = new FileWriter(logFile, true)) {
                    w.write(stamp + line + "\n");
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Đoán hướng của mũi tên, trả {mã, dx} với dx là độ lệch ngang theo phần trăm chiều rộng.
     * Trước hết lan từ chân phần trắng tới điểm xa nhất (đầu mũi tên) rồi so vị trí ngang;
     * không được thì so trọng tâm 30% phía trên của khối sáng với giữa khối.
     */
    public static int[] classifyArrow(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Despite its name, this array marks only white pixels (isWhite). The bounding box from
        // top to right is built from the wider isInk test.
        boolean[][] ink = new boolean[h][w];
        int top = h;
        int bottom = -1;
        int left = w;
        int right = -1;
        // The lowest row that holds a white pixel, or -1 if there is none. It sets where the flood
        // fill starts.
        int wbot = -1;

        int scanRow;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int pixel = bitmap.getPixel(x, y);
                if (isInk(pixel)) {
                    if (y < top) {
                        top = y;
                    }

                    if (y > bottom) {
                        bottom = y;
                    }

                    if (x < left) {
                        left = x;
                    }

                    if (x > right) {
                        right = x;
                    }
                }

                if (isWhite(pixel)) {
                    ink[y][x] = true;
                    if (y > wbot) {
                        wbot = y;
                    }
                }
            }
        }

        if (bottom < 0) {
            // An icon with no ink at all is reported as code 1 with no offset.
            return new int[]{1, 0};
        } else {
            if (wbot >= 0) {
                int[][] dist = new int[h][w];

                for (int[] row : dist) {
                    Arrays.fill(row, -1);
                }

                ArrayDeque<int[]> q = new ArrayDeque<>();
                int maxd = 0;
                double wsx = 0.0;
                int wn = 0;

                // The walk starts from the white pixels in the lowest two white rows (wbot-1 and
                // wbot). Queue entries are {x, y}, while dist and ink are
                // indexed [y][x].
                for (scanRow = Math.max(0, wbot - 1); scanRow <= wbot; ++scanRow) {
                    // wsx and wn collect the mean x of these start pixels, which serves as the
                    // arrow's base position.
                    for (int ix = 0; ix < w; ++ix) {
                        if (ink[scanRow][ix]) {
                            dist[scanRow][ix] = 0;
                            q.add(new int[]{ix, scanRow});
                            wsx += ix;
                            ++wn;
                        }
                    }
                }

                int g;
                int j;
                while (!q.isEmpty()) {
                    // Breadth-first order with 8-connected neighbours, so dist holds the step
                    // count from the base along white pixels only.
                    int[] p = q.poll();

                    for (g = -1; g <= 1; ++g) {
                        for (j = -1; j <= 1; ++j) {
                            int nx = p[0] + j;
                            int ny = p[1] + g;
                            if (nx >= 0 && ny >= 0 && nx < w && ny < h && ink[ny][nx] && dist[ny][nx] < 0) {
                                int nd = dist[p[1]][p[0]] + 1;
                                dist[ny][nx] = nd;
                                if (nd > maxd) {
                                    maxd = nd;
                                }
                                q.add(new int[]{nx, ny});
                            }
                        }
                    }
                }

                double fsx = 0.0;
                double fsy = 0.0;
                int fn = 0;

                for (g = 0; g < h; ++g) {
                    for (j = 0; j < w; ++j) {
                        int dd = dist[g][j];
                        // Pixels within 2 steps of the farthest distance count as the tip.
                        // Unreached pixels stay at -1 and are never counted.
                        if (dd >= Math.max(maxd - 2, 0)) {
                            fsx += j;
                            fsy += g;
                            ++fn;
                        }
                    }
                }

                // The tip result is used only when the walk went more than 3 steps and the tip's
                // mean y is at least 35% of the height down. Otherwise the centroid fallback below
                // runs.
                if (wn > 0 && fn > 0 && maxd > 3) {
                    double tipDepth = fsy / fn / h;
                    if (tipDepth >= 0.35) {
                        // The horizontal shift from base to tip is measured as a fraction of the
                        // width. For example, with w = 100, a base at x 50 and a tip at x 30, dx
                        // is -0.2, giving {2, -20}.
                        double dx = (fsx / fn - wsx / wn) / w;
                        int dxPct = (int) Math.round(dx * 100.0);
                        if (dx < -0.15) {
                            return new int[]{2, dxPct};
                        }

                        if (dx > 0.15) {
                            return new int[]{3, dxPct};
                        }

                        return new int[]{1, dxPct};
                    }
                }
            }

            // The fallback looks at the top 30% of the ink bounding box, with at least one row.
            int seg = Math.max(1, (bottom - top) * 30 / 100);
            int bot1 = top + seg;
            double csx = 0.0;
            long cn = 0L;

            int x;
            for (scanRow = top; scanRow <= bot1; ++scanRow) {
                for (x = 0; x < w; ++x) {
                    if (isInk(bitmap.getPixel(x, scanRow))) {
                        csx += x;
                        ++cn;
                    }
                }
            }

            if (cn == 0L) {
                return new int[]{1, 0};
            } else {
                double cx = csx / cn;
                // The offset of the centroid from the box centre is divided by the box width. For
                // example, with left 10 and right 90 the centre is 50, and a centroid at 70 gives
                // 20/80 = 0.25, so the result is {3, 25}.
                double offset = (cx - (left + right) / 2.0) / Math.max(1, right - left);
                int offsetPct = (int) Math.round(offset * 100.0);
                if (offset < -0.15) {
                    return new int[]{2, offsetPct};
                } else {
                    return offset > 0.15 ? new int[]{3, offsetPct} : new int[]{1, offsetPct};
                }
            }
        }
    }

    /**
     * Lines are listed newest first because remember adds each one at the front.
     */
    public static synchronized String recentDump() {
        StringBuilder sb = new StringBuilder();

        for (String s : RECENT) {
            sb.append(s).append('\n');
        }

        return sb.toString();
    }

    private static synchronized void remember(String line) {
        RECENT.addFirst(line);

        // The deque is kept to the 30 newest lines. The file copy keeps everything up to the size
        // trim in appendFile.
        while (RECENT.size() > 30) {
            RECENT.removeLast();
        }

        appendFile(line);
    }

    /**
     * Góc lối ra vòng xuyến đo từ ảnh (tối đa 160px mỗi chiều), -1 nếu không đo được.
     * Bitmap phần cứng được chép sang ARGB_8888 trước khi đọc điểm ảnh.
     */
    private static int roundaboutAngle(Bitmap bitmap) {
        try {
            int pw = bitmap.getWidth();
            int ph = bitmap.getHeight();
            // Icons larger than 160 pixels on either side are not measured and give -1.
            if (pw > 0 && ph > 0 && pw <= 160 && ph <= 160) {
                Bitmap sw = bitmap;
                // Pixels of a HARDWARE-config bitmap cannot be read directly, so a software
                // ARGB_8888 copy is read instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    sw = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }

                int[] px = new int[pw * ph];
                sw.getPixels(px, 0, pw, 0, 0, pw, ph);
                return NavIntents.roundaboutAngleOf(pw, ph, px);
            } else {
                return -1;
            }
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Lưu ảnh mẫu vào maps_icons (tối đa 200 file), bỏ qua nếu đã có. */
    private void saveSample(Bitmap bitmap, String key, int code) {
        try {
            File dir = new File(getFilesDir(), "maps_icons");
            iconDir = dir;
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }

            // File names combine the key and the chosen code. The same key saved with a different
            // code creates a second file.
            File out = new File(dir, key + "_icon" + code + ".png");
            String[] names = dir.list();
            // The 200-file cap counts every entry in the folder. An existing file with the same
            // name is left as it is.
            if (!out.exists() && (names == null || names.length < 200)) {
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            }
        } catch (Exception e) {
        }
    }

    /** Bên được nhắc trước trong chuỗi: 2 = trái, 3 = phải, 0 = không có. */
    public static int sideOf(String text) {
        // The earliest mention wins. "keep left, then right" gives 2.
        int leftAt = firstOf(text, "trái", "left");
        int rightAt = firstOf(text, "phải", "right");
        if (leftAt < 0 && rightAt < 0) {
            return 0;
        }
        if (leftAt < 0) {
            return 3;
        }
        if (rightAt < 0) {
            return 2;
        }
        return leftAt < rightAt ? 2 : 3;
    }

    /** So ảnh với các mẫu mũi tên Material (tối đa 512px mỗi chiều), null nếu không so được. */
    private static ArrowMatch templateMatch(Bitmap bitmap) {
        try {
            int pw = bitmap.getWidth();
            int ph = bitmap.getHeight();
            // Icons larger than 512 pixels on either side are skipped, and null means no match was
            // attempted.
            if (pw > 0 && ph > 0 && pw <= 512 && ph <= 512) {
                Bitmap sw = bitmap;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    sw = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }

                int[] px = new int[pw * ph];
                sw.getPixels(px, 0, pw, 0, 0, pw, ph);
                return ArrowTemplates.recognizeArrow(pw, ph, px);
            } else {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private static String textOf(CharSequence cs) {
        return cs == null ? "" : cs.toString();
    }

    private static String ts() {
        return (new SimpleDateFormat("HH:mm:ss", Locale.ROOT)).format(new Date());
    }

    /**
     * Đọc thông báo dẫn đường của Maps: khoảng cách, tên đường, mã mũi tên rẽ (từ chữ và ảnh),
     * rồi ghi vào HUD.
     */
    private void handleMaps(StatusBarNotification sbn, boolean log) {
        Notification n = sbn.getNotification();
        if (isMapsNav(n)) {
            Bundle b = n.extras;
            // Missing extras become empty strings through textOf, so the parsers below never
            // receive null.
            String title = textOf(b.getCharSequence("android.title"));
            String text = textOf(b.getCharSequence("android.text"));
            String sub = textOf(b.getCharSequence("android.subText"));
            int dist = parseDistM(title);
            String street = cleanStreet(text);
            // The turn side from the words, as 2, 3 or 0. It is replaced later by the chosen arrow
            // code.
            int prim = iconFromText(title + " " + text);
            String trace = "";
            Bitmap big = largeIconBitmap(n);
            if (big != null) {
                String key = hashOf(big);
                // A manual fix wins over the KNOWN table, and either one makes the image checks
                // below unnecessary.
                int fix = key == null ? 0 : getSharedPreferences("arrowfix", Context.MODE_PRIVATE).getInt(key, 0);
                Integer known = fix != 0 ? Integer.valueOf(fix) : KNOWN.get(key);
                // The shape guess is computed on every icon because its dx value goes into the
                // trace and its code into the learning guess.
                int[] cls = classifyArrow(big);
                // Roundabout measurement runs only for unknown icons, and template matching only
                // when no angle was measured.
                int bearing = known == null ? roundaboutAngle(big) : -1;
                ArrowMatch arrowMatch = known == null && bearing < 0 ? templateMatch(big) : null;
                int matched = bearing >= 0 ? HudState.bearingToCode(bearing) : (arrowMatch == null ? 0 : arrowMatch.hudCode());
                String path = bearing >= 0 ? "bung binh " + bearing + "do" : String.valueOf(arrowMatch);
                int code;
                // When the text names no side, the image decides in this order: fixed code, shared
                // book, measured or matched code, then the shape guess.
                if (prim == 0) {
                    int shared = known == null ? ArrowBookSync.sharedCode(this, key) : 0;
                    code = known != null ? known : (shared != 0 ? shared : (matched != 0 ? matched : cls[0]));
                    trace = " dx=" + cls[1] + " key=" + key
                            + (fix != 0 ? " (chinh tay)" : (known != null ? " (bang)"
                                    : (shared != 0 ? " (so chung)"
                                      : (matched != 0 ? " (mau " + path + ")"
                                        : " (doan" + (arrowMatch != null ? ", mau " + arrowMatch : "") + ")"))));
                } else if (known != null && HudState.turnSide(known) == prim) {
                    // When the text names a side, an image code is kept only if HudState.turnSide
                    // puts it on that same side. For example, text saying left with a known code
                    // on side 2 keeps the known code.
                    code = known;
                    trace = " key=" + key + " (chu+bang)";
                } else if (matched != 0 && HudState.turnSide(matched) == prim) {
                    trace = " key=" + key + " (chu+mau " + path + ")";
                    code = matched;
                } else {
                    // The plain side from the text is used when no image code agrees with it.
                    trace = " key=" + key + " (chu)";
                    code = prim;
                }

                saveSample(big, key, code);
                // Learning runs only for icons without a manual fix or a table entry.
                if (known == null) {
                    int guess = matched != 0 ? HudState.turnSide(matched) : cls[0];

                    // The ArrowBookSync class lock keeps this read-modify-write of the arrowbook
                    // preferences from interleaving with other holders of that lock.
                    synchronized (ArrowBookSync.class) {
                        if (key != null) {
                            SharedPreferences book = getSharedPreferences("arrowbook", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = book.edit();
                            if (prim != 0) {
                                JSONObject learned = ArrowBookSync.loadJson(book, "learned");
                                try {
                                    // Text-confirmed sides are stored as learned codes under the
                                    // icon key.
                                    learned.put(key, prim);
                                } catch (Exception e) {
                                }

                                editor.putString("learned", learned.toString());
                            }

                            JSONObject pending = ArrowBookSync.loadJson(book, "pending");
                            boolean seen = ArrowBookSync.contains(ArrowBookSync.loadSet(book, "known"), key);
                            boolean done = ArrowBookSync.contains(ArrowBookSync.loadSet(book, "voted"), key);
                            // An icon is queued if it is new to both the known set and the pending
                            // queue, or if the text gave a side that has not been voted yet. The
                            // queue is limited to 60 keys, but keys already in it can still be
                            // updated.
                            if ((!seen && !pending.has(key) || prim != 0 && !done) && (pending.length() < 60 || pending.has(key))) {
                                try {
                                    JSONObject entry = pending.optJSONObject(key);
                                    if (entry == null) {
                                        entry = new JSONObject();
                                    }

                                    entry.put("guess", guess);
                                    if (prim != 0) {
                                        entry.put("text", prim);
                                    }

                                    // The PNG is attached once, and only for keys not in the known
                                    // set.
                                    if (!seen && !entry.has("png")) {
                                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                                        big.compress(Bitmap.CompressFormat.PNG, 100, png);
                                        // NO_WRAP, so the string carries no line breaks inside
                                        // the JSON.
                                        entry.put("png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                                    }

                                    pending.put(key, entry);
                                    editor.putString("pending", pending.toString());
                                } catch (Exception e) {
                                }

                                editor.apply();
                                Handler syncHandler = ArrowBookSync.handler;
                                // The scheduled flag ensures only one SyncTask is pending at a
                                // time, 120000 ms (two minutes) after the first change. Nothing is
                                // scheduled while ArrowBookSync.handler is null.
                                if (syncHandler != null && !ArrowBookSync.scheduled) {
                                    ArrowBookSync.scheduled = true;
                                    syncHandler.postDelayed(new SyncTask(), 120000L);
                                }
                            } else {
                                editor.apply();
                            }
                        }
                    }
                }

                // Từ đây prim giữ mã đã chọn.
                prim = code;
            }

            // With no icon and no side in the text, code 1 is used as the base for the text
            // refinement.
            if (prim == 0) {
                prim = 1;
            }

            // The text refinement overrides the code whenever it returns a value other than 0.
            int fine = fineFromText(title + " " + text, prim);
            if (fine != 0) {
                trace = trace + " fine=" + fine;
                prim = fine;
            }

            HudState s = HudState.getInstance(this);
            synchronized (s) {
                // Codes that HudState does not know are shown as 1. All fields are written under
                // one lock so readers see a consistent update.
                s.navIcon = HudState.isKnownCode(prim) ? prim : 1;
                s.navDistM = dist;
                s.navStreet = street != null ? street : "";
                s.navEta = sub != null ? sub : "";
                s.navUpdateMs = System.currentTimeMillis();
            }

            // Rescans pass false, so replaying active notifications adds no log lines.
            if (log) {
                remember(ts() + " MAPS title=[" + title + "] text=[" + text + "] sub=[" + sub + "]" + " -> icon=" + prim + " dist=" + dist + trace);
            }

        }
    }

    /** Waze: chỉ lấy cảnh báo camera tốc độ / cảnh sát kèm khoảng cách để hiện trên HUD. */
    private void handleWaze(StatusBarNotification sbn) {
        Bundle b = sbn.getNotification().extras;
        String title = textOf(b.getCharSequence("android.title"));
        String text = textOf(b.getCharSequence("android.text"));
        String all = (title + " " + text).toLowerCase(Locale.ROOT);
        // Every Waze notification is logged, even when no alert is raised.
        remember(ts() + " WAZE title=[" + title + "] text=[" + text + "]");
        if (all.contains("camera") || all.contains("cảnh sát") || all.contains("police")
                || all.contains("tốc độ")) {
            int dist = parseDistM(title + " " + text);
            HudState s = HudState.getInstance(this);
            // Only "camera" selects the camera label. Matches on police or speed words without
            // "camera" show the police label. The distance is -1 when none is found.
            s.setAlert(all.contains("camera") ? "CAM TOC DO" : "CANH SAT", dist);
        }
    }

    /** Quét lại thông báo đang có; nếu không còn dẫn đường của Maps thì tắt dẫn đường trên HUD. */
    private void rescanActive() {
        try {
            // Records whether any active Maps navigation notification is still present.
            boolean seen = false;
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) {
                    if (MAPS.equals(sbn.getPackageName()) && isMapsNav(sbn.getNotification())) {
                        handleMaps(sbn, false);
                        seen = true;
                    }
                }
            }

            if (!seen) {
                HudState s = HudState.getInstance(this);
                synchronized (s) {
                    // A zero timestamp marks navigation as off for the HUD.
                    s.navUpdateMs = 0L;
                }
            }

        } catch (Exception e) {
            Log.w("HudNavListener", "rescan error", e);
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Assigned under the class lock, the same lock the static synchronized log methods use, so
        // they see the new file.
        synchronized (NavListener.class) {
            logFile = new File(this.getFilesDir(), "navlog.txt");
            iconDir = new File(this.getFilesDir(), "maps_icons");
        }

        remember(ts() + " listener connected");
        // Removing before posting leaves at most one queued refresh, even if the listener connects
        // again.
        this.handler.removeCallbacks(this.refresh);
        this.handler.post(this.refresh);
    }

    @Override
    public void onListenerDisconnected() {
        this.handler.removeCallbacks(this.refresh);
        remember(ts() + " listener disconnected");
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pkg = sbn.getPackageName();
            if (MAPS.equals(pkg)) {
                handleMaps(sbn, true);
            } else if (WAZE.equals(pkg)) {
                handleWaze(sbn);
            }

        } catch (Exception e) {
            Log.w("HudNavListener", "parse error", e);
        }
    }

    /**
     * Google Maps xoá thông báo khi dẫn xong/tắt dẫn — nếu không xoá khi đó nữa sẽ hiện hoài.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only the removal of a navigation notification turns navigation off. Other Maps
        // notifications leave the HUD state unchanged.
        if (MAPS.equals(sbn.getPackageName()) && isMapsNav(sbn.getNotification())) {
            HudState s = HudState.getInstance(this);
            synchronized (s) {
                s.navUpdateMs = 0L;
            }

            remember(ts() + " MAPS removed -> nav off");
        }
    }
}
