/*
 * Tracks a manual check of how the HUD draws each maneuver code. A table pairs each code with the
 * name it is expected to show. saveResult stores a tester's verdict and note per code in the
 * "arrowcheck" shared preferences, and both builders read that same store back. buildHtmlPage
 * renders an interactive page whose buttons send requests to the HUD test and arrowcheck
 * endpoints. buildReport emits a plain-text pipe table of the codes already checked. Both builders
 * walk maneuverTable in order, so output follows table position rather than save time.
 */
package com.pritevik.bridge.hud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds only static members. Each maneuverTable row is {Integer code, String expected name}, and
 * each code appears once. Store keys are the decimal code text, so code 14 lives under "14".
 */
public abstract class ArrowCheckStore {
    // {code, expected maneuver name}
    public static final Object[][] maneuverTable = {
        {1, "Đi thẳng"},
        {2, "Rẽ trái"},
        {3, "Rẽ phải"},
        {4, "Xéo trái (chếch trái)"},
        {5, "Xéo phải (chếch phải)"},
        {6, "Chui gầm cầu"},
        {7, "Ra lối bên phải (cao tốc)"},
        {8, "Đích đến"},
        {9, "Rẽ gắt phải"},
        {10, "Quay đầu bên phải"},
        {11, "Rẽ gắt trái"},
        {12, "Cờ (xuất phát)"},
        {13, "Quay đầu bên trái"},
        {14, "Ngã ba - giữ bên phải"},
        {15, "Ngã ba - giữ bên trái"},
        {16, "Nhập làn từ trái"},
        {17, "Nhập làn từ phải"},
        {20, "Ngã tư - phải"},
        {21, "Ngã tư - trái"},
        {22, "Quay đầu dải phân cách - trái"},
        {23, "Quay đầu dải phân cách - phải"},
        {24, "Hình xe"},
        {25, "Không có xe"},
        {30, "Ra lối bên trái (cao tốc)"},
        {31, "Ngã ba chữ T - trái"},
        {32, "Ngã ba chữ T - phải"},
        {33, "Đích đến bên trái"},
        {34, "Đích đến bên phải"},
        {35, "Cờ bên trái"},
        {36, "Cờ bên phải"},
        {37, "Bùng binh - lối ra 0° (quay lại)"},
        {38, "Bùng binh - lối ra 30°"},
        {39, "Bùng binh - lối ra 60°"},
        {40, "Bùng binh - lối ra 90° (phải?)"},
        {41, "Bùng binh - lối ra 120°"},
        {42, "Bùng binh - lối ra 150°"},
        {43, "Bùng binh - lối ra 180° (thẳng?)"},
        {44, "Bùng binh - lối ra 210°"},
        {45, "Bùng binh - lối ra 240°"},
        {46, "Bùng binh - lối ra 270° (trái?)"},
        {47, "Bùng binh - lối ra 300°"},
        {48, "Bùng binh - lối ra 330°"},
        {49, "Bùng binh (chiều kim đồng hồ) 0°"},
        {50, "Bùng binh (CKĐH) 30°"},
        {51, "Bùng binh (CKĐH) 60°"},
        {52, "Bùng binh (CKĐH) 90°"},
        {53, "Bùng binh (CKĐH) 120°"},
        {54, "Bùng binh (CKĐH) 150°"},
        {55, "Bùng binh (CKĐH) 180°"},
        {56, "Bùng binh (CKĐH) 210°"},
        {57, "Bùng binh (CKĐH) 240°"},
        {58, "Bùng binh (CKĐH) 270°"},
        {59, "Bùng binh (CKĐH) 300°"},
        {60, "Bùng binh (CKĐH) 330°"},
    };

    /**
     * Builds one line per code that has a saved result, in maneuverTable order. Codes never
     * checked are left out, so an empty store yields only the header line.
     */
    public static String buildReport(Context ctx) {
        StringBuilder b = new StringBuilder("ma | ten mong doi | HUD hien | ghi chu\n");
        SharedPreferences p = ctx.getSharedPreferences("arrowcheck", Context.MODE_PRIVATE);
        for (Object[] row : maneuverTable) {
            String saved = p.getString(String.valueOf(row[0]), null);
            if (saved == null) continue; // chi lấy ma đã kiểm
            // A value written by saveResult is "seen|note" with a single pipe, so this replace
            // splits it into exactly two columns. For example, code 2 saved as "Khác|bent" becomes
            // "2 | (name from the table) | Khác | bent".
            b.append(row[0]).append(" | ").append(row[1]).append(" | ")
             .append(saved.replace("|", " | ")).append('\n');
        }
        return b.toString();
    }

    /** Test page: a row per maneuver code with a button that shows it on the HUD via /api/hud/test
     *  and buttons that record what the HUD drew via /api/hud/arrowcheck. */
    public static String buildHtmlPage(Context ctx) {
        // Uses the same preference file and key scheme as saveResult, so the page reflects results
        // saved earlier, including from other sessions.
        SharedPreferences p = ctx.getSharedPreferences("arrowcheck", Context.MODE_PRIVATE);
        StringBuilder h = new StringBuilder(
            "<!doctype html><html><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "<title>Mũi tên HUD</title><style>" +
            "body{background:#111;color:#eee;font-family:sans-serif;margin:0;padding:12px}" +
            "h2{margin:4px 0 6px}p{color:#aaa;font-size:14px;margin:4px 0 10px}" +
            ".r{background:#1d1d1d;border:1px solid #333;border-radius:10px;padding:10px;margin:8px 0}" +
            ".r.done{border-color:#2a5}.t{font-size:16px;margin-bottom:6px}.t b{color:#ffd54a}" +
            "button{background:#2f6fed;color:#fff;border:0;border-radius:8px;padding:10px 14px;" +
            "font-size:15px;margin:4px 4px 4px 0}button.s{background:#333}button.ok{background:#2a5}" +
            "button.no{background:#a33}" +
            "input{width:100%;box-sizing:border-box;padding:8px;border-radius:8px;border:1px solid #444;" +
            "background:#000;color:#eee;font-size:15px;margin-top:4px}" +
            ".seen{color:#6f6;font-size:14px;margin-top:4px}" +
            "</style></head><body><h2>Kiểm tra mũi tên HUD</h2>" +
            "<p><a style='color:#8cf' href='/hud-map'>→ Bảng mũi tên Google Maps → HUD</a></p>" +
            "<p>Đậu xe (số P), nổ máy. Bấm <b>Hiện lên HUD</b> → nhìn HUD 8 giây → bấm kết quả. " +
            "Nếu HUD vẽ hình khác tên, ghi ngắn vào ô ghi chú (vd: \"mũi tên ôm bùng binh ra bên phải\"). " +
            "Mã nào HUD không hiện gì thì bấm <b>Trống</b>.</p>");
        // Each row gets the ids r<code>, n<code> and s<code>. The inline script below finds the
        // row, the note input and the result line by these ids, so both sides must change
        // together.
        for (Object[] row : maneuverTable) {
            int code = (Integer) row[0];
            String saved = p.getString(String.valueOf(code), null);
            // Shows the saved pair as "seen · note", close to what the script writes after a mark.
            // An empty note leaves a trailing separator here ("Đúng|" shows as "Đúng · "), whereas
            // the script omits it.
            String note = saved == null ? "" : saved.replace("|", " · ");
            // The done class gives already checked rows a green border. The note input is never
            // prefilled, so a saved note appears only in the seen line.
            h.append("<div class='r").append(saved != null ? " done" : "")
             .append("' id='r").append(code).append("'>")
             .append("<div class='t'><b>Mã ").append(code).append("</b> — ").append(row[1]).append("</div>")
             .append("<button onclick='show(").append(code).append(")'>Hiện lên HUD</button>")
             .append("<button class='ok' onclick='mark(").append(code).append(",\"Đúng\")'>Đúng tên</button>")
             .append("<button class='s' onclick='mark(").append(code).append(",\"Khác\")'>Hình khác</button>")
             .append("<button class='no' onclick='mark(").append(code).append(",\"Trống\")'>Trống</button>")
             .append("<input id='n").append(code).append("' placeholder='Ghi chú (HUD vẽ gì?)'>")
             .append("<div class='seen' id='s").append(code).append("'>")
             .append(note.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
             .append("</div></div>");
        }
        // show asks for icon c with dist=1500, secs=8 and the text "MA c". mark sends the verdict
        // plus whatever is typed in that row's note box. Once the request resolves, mark updates
        // only that row in place instead of reloading the page.
        h.append("<script>" +
            "function show(c){fetch('/api/hud/test?icon='+c+'&dist=1500&secs=8&text='+encodeURIComponent('MA '+c));}" +
            "function mark(c,r){var n=document.getElementById('n'+c).value;" +
            "fetch('/api/hud/arrowcheck?icon='+c+'&seen='+encodeURIComponent(r)+'&note='+encodeURIComponent(n))" +
            ".then(function(){document.getElementById('s'+c).textContent=r+(n?' · '+n:'');" +
            "document.getElementById('r'+c).className='r done';});}" +
            "</script></body></html>");
        return h.toString();
    }

    /**
     * Records one verdict for a maneuver code. A code not present in maneuverTable is ignored with
     * no write and no error.
     */
    public static void saveResult(Context ctx, int icon, String seen, String note) {
        for (Object[] row : maneuverTable) {
            if ((Integer) row[0] == icon) {
                // Store "seen|note" so the combined report carries it too.
                String v = (seen == null ? "" : seen.replace('\n', ' ').replace('|', '/'))
                         + "|" + (note == null ? "" : note.replace('\n', ' ').replace('|', '/'));
                // Both parts turn newlines into spaces and pipes into slashes, so the one
                // separator stays unique and the value fits on one report line. For example, seen
                // "Khác" with note "a|b\nc" is stored as "Khác|a/b c", and a null part becomes
                // empty. apply() writes asynchronously, and a later save for the same code
                // replaces the earlier one.
                ctx.getSharedPreferences("arrowcheck", Context.MODE_PRIVATE)
                    .edit().putString(String.valueOf(icon), v).apply();
                // Stopping at the first match is enough because each code occurs once in the
                // table.
                return;
            }
        }
    }
}
