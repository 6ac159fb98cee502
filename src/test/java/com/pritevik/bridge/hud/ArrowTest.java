package com.pritevik.bridge.hud;

import static com.pritevik.bridge.hud.NavListener.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.*;
import android.util.PathParser;
import java.lang.reflect.Method;
import nav.NavIntents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrowTest {
    /** ArrowHud's SVG shape for name, filled in color on a transparent size x size bitmap. */
    static Bitmap arrow(String name, int size, int color) {
        for (String[] a : ArrowHud.arrowSvgs) if (a[0].equals(name)) {
            String s = a[1], d = s.contains(" d=\"") ? s.replaceAll(".* d=\"([^\"]*)\".*", "$1")
                    : "M" + s.replaceAll(".*points=\"([^\"]*)\".*", "$1") + "z";
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.scale(size / 24f, size / 24f);
            Paint p = new Paint();
            p.setColor(color);
            c.drawPath(PathParser.createPathFromPathData(d), p);
            return b;
        }
        throw new AssertionError(name);
    }

    static Bitmap arrow(String name, int size) { return arrow(name, size, Color.WHITE); }

    /** ArrowHud's roundabout SVG for code: faded ring, white route and head. */
    static Bitmap round(int code, int size) throws Exception {
        Method m = ArrowHud.class.getDeclaredMethod("roundaboutSvg", int.class);
        m.setAccessible(true);
        String svg = (String) m.invoke(null, code);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.scale(size / 24f, size / 24f);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.3f);
        p.setColor(0x66FFFFFF);
        c.drawCircle(12, 10.5f, 4.5f, p);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2.2f);
        c.drawPath(PathParser.createPathFromPathData(svg.replaceAll(".*path d='([^']*)'.*", "$1")), p);
        p.setStyle(Paint.Style.FILL);
        c.drawPath(PathParser.createPathFromPathData("M" + svg.replaceAll(".*points='([^']*)'.*", "$1") + "z"), p);
        return b;
    }

    static int[] px(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    static int angle(Bitmap b) { return NavIntents.roundaboutAngleOf(b.getWidth(), b.getHeight(), px(b)); }

    @Test public void classifyArrowShapes() {
        assertEquals(2, classifyArrow(arrow("turn_left", 96))[0]);
        assertEquals(3, classifyArrow(arrow("turn_right", 64))[0]);
        assertEquals(2, classifyArrow(arrow("turn_slight_left", 96))[0]);
        assertArrayEquals(new int[] {1, 0}, classifyArrow(arrow("straight", 96)));
        assertEquals("grey ink: centroid fallback", 3, classifyArrow(arrow("turn_slight_right", 96, Color.GRAY))[0]);
        assertArrayEquals(new int[] {1, 0}, classifyArrow(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
    }

    @Test public void roundaboutAngleOfExits() throws Exception {
        for (int size = 48; size <= 160; size += 56)
            for (int code = 38; code < 49; code++)
                assertEquals(code + "@" + size, (code - 37) * 30, angle(round(code, size)), 5);
        assertEquals(270, angle(arrow("roundabout_left", 96)), 5);
        assertEquals(90, angle(arrow("roundabout_right", 64)), 5);
        for (String s : new String[] {"fork_left", "fork_right", "u_turn_left", "u_turn_right", "ramp_left", "ramp_right", "turn_left", "straight"})
            for (int size = 48; size <= 160; size += 16) assertEquals(s + "@" + size, -1, angle(arrow(s, size)));
        assertEquals(-1, angle(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    }

    @Test public void recognizeArrowAndStripAccents() {
        for (String[] a : ArrowHud.arrowSvgs) {
            ArrowMatch m = ArrowTemplates.recognizeArrow(64, 64, px(arrow(a[0], 64)));
            assertEquals(a[0], m.type);
            assertNotEquals(0, m.hudCode());
        }
        Bitmap tall = Bitmap.createBitmap(48, 100, Bitmap.Config.ARGB_8888);
        new Canvas(tall).drawBitmap(arrow("u_turn_right", 48), 0, 30, null);
        assertEquals(10, ArrowTemplates.recognizeArrow(48, 100, px(tall)).hudCode());
        ArrowMatch none = ArrowTemplates.recognizeArrow(8, 8, new int[64]);
        assertNull(none.type);
        assertEquals(0, none.hudCode());
        assertEquals("Đương Nguyên Huê", ArrowTemplates.stripAccents("Đường Nguyễn Huệ"));
        assertEquals("Câu Ông Lãnh a ă", ArrowTemplates.stripAccents("Cầu Ông Lãnh ả ằ"));
        assertEquals("x", ArrowTemplates.stripAccents("中x"));
        assertEquals("", ArrowTemplates.stripAccents(null));
    }

    @Test public void distanceAndStreet() {
        assertEquals(1500, parseDistM("1,5 km"));
        assertEquals(800, parseDistM("Sau 0.8 KM rẽ"));
        assertEquals(250, parseDistM("250m - 3 km"));
        assertEquals(-1, parseDistM("5 min"));
        assertEquals(-1, parseDistM(null));
        assertEquals("Lê Lợi", cleanStreet("Rẽ phải về hướng Lê Lợi "));
        assertEquals("Lê Lợi", cleanStreet("Về hướng Lê Lợi"));
        assertEquals("Trần Phú", cleanStreet("vào Trần Phú"));
        assertEquals("QL1", cleanStreet("Tiếp tục đi trên QL1"));
        assertEquals("Hai Bà Trưng", cleanStreet(" Hai Bà Trưng "));
        assertEquals("", cleanStreet(null));
    }

    @Test public void fineFromTextAndSideOf() {
        int rb90 = HudState.bearingToCode(90), rb180 = HudState.bearingToCode(180), rb270 = HudState.bearingToCode(270);
        assertEquals(0, fineFromText("Rẽ phải vào Lê Lợi", 3));
        assertEquals(13, fineFromText("Quay đầu", 1));
        assertEquals(10, fineFromText("Make a U-turn", 3));
        assertEquals(5, fineFromText("Keep right to the exit", 1));
        assertEquals(4, fineFromText("Đi theo lối ra", 2));
        assertEquals(15, fineFromText("Giữ bên trái ở ngã ba", 1));
        assertEquals(14, fineFromText("fork", 5));
        assertEquals(5, fineFromText("Chếch sang phải", 1));
        assertEquals(11, fineFromText("Sharp left", 1));
        assertEquals(30, fineFromText("Nhập vào bên phải", 1));
        assertEquals(7, fineFromText("Merge", 2));
        assertEquals(0, fineFromText("Đi thẳng", 1));
        assertEquals(rb180, fineFromText("At the roundabout, take the 2nd exit", 1));
        assertEquals(rb90, fineFromText("Vòng xuyến, rẽ phải", 1));
        assertEquals(rb270, fineFromText("Bùng binh", 2));
        assertEquals(0, fineFromText("Roundabout", rb90));
        assertEquals(0, fineFromText(null, 1));
        assertEquals(2, sideOf("turn left, then right"));
        assertEquals(3, sideOf("rẽ phải rồi trái"));
        assertEquals(3, sideOf("phải"));
        assertEquals(0, sideOf("Left"));
    }

    @Test public void decideImageOrder() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String k = "0123456789abcdef", known = "157820cf54f09ac5";
        Bitmap fork = arrow("fork_left", 96);
        assertDecided("15", "so mẫu Material: fork_left", c, k, fork);
        assertDecided(String.valueOf(HudState.bearingToCode(180)), "đo góc bùng binh: lối ra 18", c, k, round(43, 96));
        assertDecided("1", "đoán theo hình (mẫu chưa chắc: none)", c, k, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        assertDecided("1", "không đọc được ảnh", c, k, null);
        c.getSharedPreferences("arrowbook", 0).edit().putString("learned", "{\"" + k + "\":2}").commit();
        assertDecided("2", "sổ chung các xe / tự học", c, k, fork);
        c.getSharedPreferences("arrowbook", 0).edit().putString("book", "{\"" + k + "\":9,\"" + known + "\":9}").commit();
        assertDecided("9", "sổ chung", c, k, fork);
        assertDecided("3", "bảng có sẵn trong app", c, known, fork);
        c.getSharedPreferences("arrowfix", 0).edit().putInt(k, 14).putInt(known, 11).commit();
        assertDecided("14", "chỉnh tay", c, k, fork);
        assertDecided("11", "chỉnh tay", c, known, null);
    }

    static void assertDecided(String code, String path, Context c, String key, Bitmap b) {
        String[] r = decideImage(c, key, b);
        assertEquals(code, r[0]);
        assertTrue(r[1], r[1].startsWith(path));
    }
}
