/*
 * Renders HUD arrow codes as small SVG or HTML tiles, and builds an HTML page that compares each
 * arrow image saved from Google Maps with the HUD code chosen for it. buildFixPage collects the
 * saved PNGs and asks NavListener.decideImage for each one's code and source text. It draws each
 * row with iconSvg and labelFor; iconSvg uses the arrowSvgs table or, for codes 37..48, draws a
 * roundabout with roundaboutSvg. Manual corrections live in the private "arrowfix"
 * SharedPreferences keyed by a 16-hex string: saveFix writes or removes them, while buildFixPage
 * and describeFixes read them. The page's script calls /api/hud/arrowfix and reloads, so a new
 * choice shows on the next render.
 */
package com.pritevik.bridge.hud;

import app.font.DataComparator;

/** Bang mui ten: SVG mui ten, nhan cho tung ma HUD va trang chinh tay mui ten. */
public abstract class ArrowHud {

    /**
     * Each row is a type name and one SVG element in the 24-unit coordinate space. iconSvg finds a
     * row by exact name match, so these names must match the strings its switch produces.
     */
    public static final String[][] arrowSvgs = {
        {"fork_left", "<path d=\"M9.41,15.59L8,17l-4-4l4-4l1.41,1.41L7.83,12c1.51-0.33,3.73,0.08,5.17,1.36l0-6.53l-1.59,1.59L10,7l4-4l4,4l-1.41,1.41 L15,6.83V21l-2,0v-4c-0.73-2.58-3.07-3.47-5.17-3L9.41,15.59z\"/>"},
        {"fork_right", "<path d=\"M14.59,15.59L16,17l4-4l-4-4l-1.41,1.41L16.17,12c-1.51-0.33-3.73,0.08-5.17,1.36l0-6.53l1.59,1.59L14,7l-4-4L6,7 l1.41,1.41L9,6.83V21l2,0v-4c0.73-2.58,3.07-3.47,5.17-3L14.59,15.59z\"/>"},
        {"merge", "<path d=\"M6.41,21L5,19.59l4.83-4.83c0.75-0.75,1.17-1.77,1.17-2.83v-5.1L9.41,8.41L8,7l4-4l4,4l-1.41,1.41L13,6.83v5.1 c0,1.06,0.42,2.08,1.17,2.83L19,19.59L17.59,21L12,15.41L6.41,21z\"/>"},
        {"ramp_left", "<path d=\"M13,21h-2V6.83L9.41,8.41L8,7l4-4l4,4l-1.41,1.41L13,6.83V9c0,4.27,4.03,7.13,6,8.27l-1.46,1.46 c-1.91-1.16-3.44-2.53-4.54-4.02L13,21z\"/>"},
        {"ramp_right", "<path d=\"M11,21h2V6.83l1.59,1.59L16,7l-4-4L8,7l1.41,1.41L11,6.83V9c0,4.27-4.03,7.13-6,8.27l1.46,1.46 C8.37,17.56,9.9,16.19,11,14.7L11,21z\"/>"},
        {"roundabout_left", "<path d=\"M10.08,8c0.48-2.84,2.94-5,5.92-5c3.31,0,6,2.69,6,6c0,2.97-2.16,5.44-5,5.92L17,21h-2l0-6.09c0-0.98,0.71-1.8,1.67-1.97 C18.56,12.63,20,10.98,20,9c0-2.21-1.79-4-4-4c-1.98,0-3.63,1.44-3.94,3.33C11.89,9.29,11.07,10,10.09,10l-4.26,0l1.59,1.59L6,13 L2,9l4-4l1.41,1.41L5.83,8L10.08,8z\"/>"},
        {"roundabout_right", "<path d=\"M13.92,8C13.44,5.16,10.97,3,8,3C4.69,3,2,5.69,2,9c0,2.97,2.16,5.44,5,5.92L7,21h2l0-6.09c0-0.98-0.71-1.8-1.67-1.97 C5.44,12.63,4,10.98,4,9c0-2.21,1.79-4,4-4c1.98,0,3.63,1.44,3.94,3.33C12.11,9.29,12.93,10,13.91,10l4.26,0l-1.59,1.59L18,13l4-4 l-4-4l-1.41,1.41L18.17,8L13.92,8z\"/>"},
        {"straight", "<polygon points=\"11,6.83 9.41,8.41 8,7 12,3 16,7 14.59,8.41 13,6.83 13,21 11,21\"/>"},
        {"turn_left", "<path d=\"M6.83,11l1.59,1.59L7,14l-4-4l4-4l1.41,1.41L6.83,9L15,9c1.1,0,2,0.9,2,2v9h-2v-9L6.83,11z\"/>"},
        {"turn_right", "<path d=\"M17.17,11l-1.59,1.59L17,14l4-4l-4-4l-1.41,1.41L17.17,9L9,9c-1.1,0-2,0.9-2,2v9h2v-9L17.17,11z\"/>"},
        {"turn_sharp_left", "<path d=\"M6,6.83L4.41,8.41L3,7l4-4l4,4L9.59,8.41L8,6.83V13h8c1.1,0,2,0.9,2,2v6h-2v-6H8c-1.1,0-2-0.9-2-2V6.83z\"/>"},
        {"turn_sharp_right", "<path d=\"M18,6.83l1.59,1.59L21,7l-4-4l-4,4l1.41,1.41L16,6.83V13H8c-1.1,0-2,0.9-2,2v6h2v-6h8c1.1,0,2-0.9,2-2V6.83z\"/>"},
        {"turn_slight_left", "<path d=\"M11.66,6V4H6v5.66h2V7.41l5,5V20h2v-7.58c0-0.53-0.21-1.04-0.59-1.41l-5-5H11.66z\"/>"},
        {"turn_slight_right", "<path d=\"M12.34,6V4H18v5.66h-2V7.41l-5,5V20H9v-7.58c0-0.53,0.21-1.04,0.59-1.41l5-5H12.34z\"/>"},
        {"u_turn_left", "<path d=\"M18,9v12h-2V9c0-2.21-1.79-4-4-4S8,6.79,8,9v4.17l1.59-1.59L11,13l-4,4l-4-4l1.41-1.41L6,13.17V9c0-3.31,2.69-6,6-6 S18,5.69,18,9z\"/>"},
        {"u_turn_right", "<path d=\"M6,9v12h2V9c0-2.21,1.79-4,4-4s4,1.79,4,4v4.17l-1.59-1.59L13,13l4,4l4-4l-1.41-1.41L18,13.17V9c0-3.31-2.69-6-6-6 S6,5.69,6,9z\"/>"},
    };

    /** Ve SVG mui ten bung binh cho ma 37..48, huong ra theo buoc 30 do. */
    private static String roundaboutSvg(final int code) {
        // Codes step 30 degrees from 37: code 40 gives 90, code 43 gives 180 and code 48 gives
        // 330.
        int out = (code - 37) * 30;
        // Adding 720 before the modulo keeps the angle in 0..359 even for codes somewhat below 37,
        // since Java's % keeps the sign of the left operand.
        out = (out + 720) % 360;
        // At 0 the exit point would equal the entry point at the bottom of the circle, and SVG
        // does not draw an arc whose endpoints match. Code 37 is therefore drawn at 345 as a
        // nearly full loop.
        if (out == 0) out = 345;
        final double rad = Math.toRadians(out);
        // Angles start from straight down and grow toward the right in SVG's y-down space: 90
        // gives sx=1 and sy≈0 (pointing right), and 180 gives sy=-1 (pointing up).
        final double sx = Math.sin(rad), sy = Math.cos(rad);
        final double cx = 12, cy = 10.5, r = 4.5;
        // Tail end of the exit line sits at radius 8.6 and the arrowhead tip at radius 11.2, both
        // on the exit ray; for code 40 they are (20.6, 10.5) and (23.2, 10.5).
        final double tx = cx + 8.6 * sx;
        final double ty = cy + 8.6 * sy;
        final double hx = cx + 11.2 * sx;
        final double hy = cy + 11.2 * sy;

        final StringBuilder sb = new StringBuilder();
        // Stem runs from the bottom edge up to the circle's bottom point (12, 15). Locale.ROOT
        // forces a dot decimal separator, which SVG numbers require whatever the device locale.
        sb.append("M12 23 L12 ").append(String.format(java.util.Locale.ROOT, "%.2f", cy + r));
        // Exits past 180 degrees set the large-arc flag so the arc goes the long way round. The
        // sweep flag is fixed at 0, so every arc turns the same way from the entry point.
        final int large = out > 180 ? 1 : 0;
        final double ex = cx + r * sx;
        final double ey = cy + r * sy;
        sb.append(" A").append(r).append(' ').append(r).append(" 0 ").append(large).append(" 0 ")
          .append(String.format(java.util.Locale.ROOT, "%.2f", ex)).append(' ')
          .append(String.format(java.util.Locale.ROOT, "%.2f", ey));
        sb.append(" L").append(String.format(java.util.Locale.ROOT, "%.2f", tx))
          .append(' ').append(String.format(java.util.Locale.ROOT, "%.2f", ty));
        // (px, py) is the unit vector perpendicular to the exit ray, and the two base corners sit
        // 2.1 units either side of the tail end; for code 40 they are (20.6, 12.6) and (20.6,
        // 8.4), with the tip at (23.2, 10.5).
        final double px = -sy, py = sx;
        final double lx = tx + px * 2.1, ly = ty + py * 2.1;
        final double rxp = tx - px * 2.1, ryp = ty - py * 2.1;
        final StringBuilder poly = new StringBuilder();
        poly.append(String.format(java.util.Locale.ROOT, "%.2f", hx)).append(',').append(String.format(java.util.Locale.ROOT, "%.2f", hy))
            .append(' ').append(String.format(java.util.Locale.ROOT, "%.2f", lx)).append(',').append(String.format(java.util.Locale.ROOT, "%.2f", ly))
            .append(' ').append(String.format(java.util.Locale.ROOT, "%.2f", rxp)).append(',').append(String.format(java.util.Locale.ROOT, "%.2f", ryp));
        // The grey circle is the roundabout itself, the black path is the route through it and the
        // polygon is the arrowhead.
        return "<svg viewBox='0 0 24 24' width='96' height='96'><rect width='24' height='24' fill='#fff'/>"
            + "<circle cx='12' cy='10.5' r='4.5' fill='none' stroke='#bbb' stroke-width='1.3'/>"
            + "<path d='" + sb + "' fill='none' stroke='#000' stroke-width='2.2' stroke-linejoin='round'/>"
            + "<polygon points='" + poly + "' fill='#000'/>"
            + "</svg>";
    }

    /**
     * Pairs of HUD code and Vietnamese label. Row order sets the order of the page's select
     * options, and labelFor returns the first row whose code matches. The roundabout rows take
     * their codes from HudState.bearingToCode.
     */
    public static final Object[][] turnLabels = {
        {1, "Đi thẳng"}, {2, "Rẽ trái"}, {3, "Rẽ phải"}, {4, "Xéo trái"}, {5, "Xéo phải"},
        {11, "Rẽ gắt trái"}, {9, "Rẽ gắt phải"}, {13, "Quay đầu trái"}, {10, "Quay đầu phải"},
        {15, "Ngã ba giữ trái"}, {14, "Ngã ba giữ phải"}, {7, "Nhập làn từ trái"},
        {30, "Nhập làn từ phải"}, {8, "Đích đến"}, {33, "Đích bên trái"}, {34, "Đích bên phải"},
        {HudState.bearingToCode(90), "Bùng binh ra phải"}, {HudState.bearingToCode(135), "Bùng binh xéo phải"},
        {HudState.bearingToCode(180), "Bùng binh đi thẳng"}, {HudState.bearingToCode(225), "Bùng binh xéo trái"},
        {HudState.bearingToCode(270), "Bùng binh ra trái"}, {HudState.bearingToCode(360), "Bùng binh quay đầu"}};

    /** Liet ke cac fix da luu: key, ma va nhan cua ma, moi dong mot fix. */
    public static String describeFixes(android.content.Context context) {
        // Lists every entry of the "arrowfix" preferences; the Integer cast matches saveFix, which
        // stores only ints.
        final StringBuilder sb = new StringBuilder();
        for (final java.util.Map.Entry<String, ?> entry
                : context.getSharedPreferences("arrowfix", android.content.Context.MODE_PRIVATE).getAll().entrySet()) {
            sb.append(entry.getKey()).append(' ').append(entry.getValue()).append(' ')
              .append(labelFor((Integer) entry.getValue())).append('\n');
        }
        return sb.toString();
    }

    /**
     * Falls back to a generic roundabout label for 37..48 codes that have no row, and otherwise to
     * "Mã" plus the number, so it never returns null.
     */
    public static String labelFor(final int code) {
        for (final Object[] row : turnLabels) {
            if ((Integer) row[0] == code) return (String) row[1];
        }
        if (code >= 37 && code < 49) return "Bùng binh (mã " + code + ")";
        return "Mã " + code;
    }

    /** Trang HTML doi chieu mui ten Google Maps voi mui ten HUD, kem o chon de chinh tay. */
    public static String buildFixPage(final android.content.Context context) {
        // Moi key (16 ky tu dau ten file) chi lay file dau tien sau khi sap xep.
        final java.util.LinkedHashMap<String, java.io.File> unique = new java.util.LinkedHashMap<>();
        // Uses NavListener's icon directory when it returns one, else "maps_icons" under the app's
        // files dir. listFiles returns null when the directory is missing, which leaves the map
        // empty.
        final java.io.File iconDir = NavListener.iconDir();
        java.io.File[] list = (iconDir != null ? iconDir : new java.io.File(context.getFilesDir(), "maps_icons"))
                .listFiles();
        if (list != null) {
            java.util.Arrays.sort(list, new DataComparator(1));
            for (final java.io.File file : list) {
                final String name = file.getName();
                // Names shorter than 16 characters, or not ending in .png, can't yield a key and
                // are skipped.
                if (name.length() < 16 || !name.endsWith(".png")) continue;
                final String eid = name.substring(0, 16);
                // LinkedHashMap keeps insertion order, so rows render in the order set by the sort
                // above.
                if (!unique.containsKey(eid)) unique.put(eid, file);
            }
        }

        final StringBuilder sb = new StringBuilder("<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>Bảng mũi tên</title><style>body{background:#111;color:#eee;font-family:sans-serif;"
                + "margin:0;padding:12px}h2{margin:4px 0}p{color:#aaa;font-size:14px}.row{display:flex;"
                + "align-items:center;gap:12px;background:#1d1d1d;border:1px solid #333;border-radius:10px;"
                + "padding:10px;margin:8px 0;flex-wrap:wrap}.row.fix{border-color:#e6b800}.maps{background:#3760b4;"
                + "border-radius:8px;width:96px;height:96px;image-rendering:pixelated}.arw{font-size:26px;color:#888}"
                + ".info{min-width:200px}.info b{font-size:17px}.src{color:#9c9;font-size:13px}.key{color:#777;"
                + "font-size:12px}svg,.dest{border-radius:8px}.dest{width:96px;height:96px;background:#fff;"
                + "color:#000;font-weight:bold;display:flex;align-items:center;justify-content:center;"
                + "text-align:center}select{font-size:15px;padding:8px;border-radius:8px;background:#000;"
                + "color:#eee;border:1px solid #555;margin-top:6px}</style></head><body>"
                + "<h2>Bảng mũi tên Google Maps → HUD</h2>"
                + "<p><a style='color:#8cf' href='/hud-arrows'>→ Kiểm tra từng mũi tên trên HUD thật</a></p>"
                + "<p>Bên trái: mũi tên Google Maps gửi. Bên phải: mũi tên HUD sẽ hiện"
                + " (vẽ bằng icon cùng loại). Sai thì chọn lại ở ô bên dưới — áp dụng ngay, viền vàng = đã chỉnh tay.</p>");

        // With no images the page still renders its header and script, plus a hint to navigate
        // first.
        if (unique.isEmpty()) {
            sb.append("<p>Chưa gặp mũi tên nào. Bật Google Maps dẫn đường một đoạn rồi mở lại trang này.</p>");
        }

        for (final java.util.Map.Entry<String, java.io.File> entry : unique.entrySet()) {
            final String eid = entry.getKey();
            // Any failure while reading, decoding or parsing one file drops just that row, and the
            // loop goes on to the next.
            try {
                final byte[] raw = java.nio.file.Files.readAllBytes(entry.getValue().toPath());
                final android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length);
                // Element 0 of the result is parsed as the HUD code; element 1 is shown as the
                // green source text.
                final String[] result = NavListener.decideImage(context, eid, bitmap);
                final int iconId = Integer.parseInt(result[0]);
                // A row counts as manually fixed only when a nonzero code is stored for its key;
                // this matches saveFix, which removes an entry instead of storing 0.
                final boolean fixed = eid != null && context
                        .getSharedPreferences("arrowfix", android.content.Context.MODE_PRIVATE)
                        .getInt(eid, 0) != 0;
                sb.append("<div class='row").append(fixed ? " fix" : "").append("'>");
                // Embeds the original PNG bytes as a data URI, so the page needs no separate image
                // route.
                sb.append("<img class='maps' src='data:image/png;base64,")
                  .append(android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP)).append("'>");
                sb.append("<span class='arw'>→</span>");
                sb.append(iconSvg(iconId));
                sb.append("<div class='info'><b>").append(labelFor(iconId)).append("</b> (mã ").append(iconId).append(")<br>")
                  .append("<span class='src'>").append(result[1]).append("</span><br>")
                  .append("<span class='key'>").append(eid).append("</span><br>")
                  .append("<select onchange=\"fix('").append(eid).append("',this.value)\">")
                  .append("<option value=''>Chỉnh lại…</option>")
                  .append("<option value='0'>— Tự động (bỏ chỉnh tay) —</option>");
                for (final Object[] lab : turnLabels) {
                    // An option is preselected only on fixed rows. Automatic rows keep the
                    // placeholder selected, so picking any real option fires onchange.
                    sb.append("<option value='").append(lab[0]).append("'")
                      .append((int) lab[0] == iconId && fixed ? " selected" : "")
                      .append(">").append(lab[1]).append("</option>");
                }
                sb.append("</select></div></div>");
            } catch (Exception ignored) {
            }
        }
        // The empty placeholder value is ignored. Any other choice, including '0' for automatic,
        // is sent as key and icon query parameters, then the page reloads to show the new state.
        return sb.append("<script>function fix(k,v){if(v==='')return;fetch('/api/hud/arrowfix?key='+k+'&icon='+v)"
                + ".then(function(){location.reload();});}</script></body></html>").toString();
    }

    /** Luu 1 lan chon tay. key phai dung dang 16 hex; icon==0 xoa chinh tay cua key do. */
    public static void saveFix(int icon, final android.content.Context context, final String key) {
        // Accepts only exactly 16 lowercase hex characters, the same length as the keys
        // buildFixPage cuts from file names; anything else, including null, is ignored.
        if (key == null || !key.matches("[0-9a-f]{16}")) return;
        // icon 0 means return to automatic, so the stored entry is removed rather than set to 0.
        if (icon == 0) {
            context.getSharedPreferences("arrowfix", android.content.Context.MODE_PRIVATE).edit().remove(key).apply();
            return;
        }
        // Chi luu ma HUD hop le.
        if (!HudState.isKnownCode(icon)) return;
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // an immediate page reload already sees the new value.
        context.getSharedPreferences("arrowfix", android.content.Context.MODE_PRIVATE)
                .edit().putInt(key, icon).apply();
    }

    /**
     * Returns a 96-pixel tile for the given code: a drawn roundabout for 37..48, a text "ĐÍCH" box
     * for destination codes 8, 33 and 34, and otherwise a table arrow. Codes with no case, such as
     * 1, fall through to the straight arrow.
     */
    public static String iconSvg(final int icon) {
        // Bung binh 37..48: ve SVG bang toan hoc.
        if (icon >= 37 && icon < 49) {
            return roundaboutSvg(icon);
        }
        final String arrowType;
        switch (icon) {
            case 8: case 33: case 34: arrowType = null; break;
            case 2:  arrowType = "turn_left"; break;
            case 3:  arrowType = "turn_right"; break;
            case 4:  arrowType = "turn_slight_left"; break;
            case 5:  arrowType = "turn_slight_right"; break;
            case 7:  arrowType = "ramp_right"; break;
            case 9:  arrowType = "turn_sharp_right"; break;
            case 10: arrowType = "u_turn_right"; break;
            case 11: arrowType = "turn_sharp_left"; break;
            case 13: arrowType = "u_turn_left"; break;
            case 14: arrowType = "fork_right"; break;
            case 15: arrowType = "fork_left"; break;
            // Codes 16 and 17 have no row in turnLabels but still get the merge arrow.
            case 16: case 17: arrowType = "merge"; break;
            case 30: arrowType = "ramp_left"; break;
            default:
                if (icon >= 37 && icon < 49) {
                    arrowType = HudState.turnSide(icon) == 2 ? "roundabout_left" : "roundabout_right";
                } else {
                    arrowType = "straight";
                }
        }
        if (arrowType == null) {
            // Codes 33 and 34 add a left or right marker under the text; code 8 shows the text
            // alone.
            final String tag = icon == 33 ? "<br>◀ trái" : icon == 34 ? "<br>phải ▶" : "";
            return "<div class='dest'>ĐÍCH" + tag + "</div>";
        }
        for (final String[] entry : arrowSvgs) {
            if (entry[0].equals(arrowType)) {
                return "<svg viewBox='0 0 24 24' width='96' height='96'><rect width='24' height='24' fill='#fff'/>"
                        + "<g fill='#000'>" + entry[1] + "</g></svg>";
            }
        }
        // Reached only when arrowType has no row in arrowSvgs; every name the switch sets is
        // present in the table.
        return "";
    }
}
