package com.pritevik.bridge.hud;

import static com.pritevik.bridge.hud.HudState.bearingToCode;
import static com.pritevik.bridge.hud.HudState.formatDistance;
import static com.pritevik.bridge.hud.HudState.formatLine;
import static com.pritevik.bridge.hud.HudState.joinAlternating;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HudStateTest {
    private HudState h;
    private long now;

    @Before public void setUp() {
        h = new HudState(RuntimeEnvironment.getApplication());
        now = System.currentTimeMillis();
    }

    private void street(String s, long age) { h.gpsStreet = s; h.gpsStreetMs = now - age; }

    private void nav(int icon, int dist, String st) { h.navIcon = icon; h.navDistM = dist; h.navStreet = st; h.navUpdateMs = now; }

    @Test public void gearTracking() {
        street("Le Loi", 0);
        assertEquals("1|0|1|Le Loi", h.composeFrame(4, 0));
        assertEquals(0, h.driveSinceMs);
        assertEquals("1|0|1|P", h.composeFrame(1, 0));
        assertTrue(h.parkSinceMs > 0 && h.getParkedDurationMs() >= 0);
        assertEquals("1|0|1|R", h.composeFrame(2, 0));
        assertEquals("1|0|1|R", h.composeFrame(0, 0));
        assertEquals("1|0|1|R", h.composeFrame(5, 0));
        assertEquals("1|0|1|R", h.composeFrame(-1, 0));
        assertEquals(0, h.reverseSeenMs);
        assertEquals("1|0|1|D", h.composeFrame(4, 0));
        assertTrue(h.reverseSeenMs > 0 && h.parkSinceMs == 0 && h.getParkedDurationMs() == -1);
        h.driveSinceMs = now - 3_001;
        assertEquals("1|0|1|Le Loi", h.composeFrame(4, 0));
        h.composeFrame(3, 0);
        nav(40, 150, "Hai Ba Trung");
        assertEquals("3|1500|1|N", h.composeFrame(-1, 0));
        assertEquals("40|1500|1|N", h.composeFrame(-1, 1));
    }

    @Test public void holdCachedFrameAndAlerts() {
        h.setAlert("Camera", 250);
        h.extendHold();
        assertEquals("1|0|1|1234567890123456789012345678901234567890", h.composeFrame(-1, 0));
        h.holdStartMs = now - 10_000;
        assertEquals("1|0|1|\u0103123456789\u01031234567890\u0103", h.composeFrame(-1, 0));
        h.cacheFrame(99, 70000, 0, "X|Y");
        assertEquals("1|65000|1|X/Y", h.composeFrame(1, 0));
        assertEquals(-1, h.gear);
        h.cachedFrameUntilMs = now;
        h.holdUntilMs = now;
        assertEquals("1|2500|1|Camera", h.composeFrame(1, 0));
        h.speedLimit = 60;
        h.speedLimitMs = now;
        h.setAlert("", -1);
        assertEquals("1|0|1|CAM 60", h.composeFrame(-1, 0));
        h.speedLimit = 0;
        assertEquals("1|0|1|CAM", h.composeFrame(-1, 0));
        h.alertMs = now - 8_000;
        assertEquals("1|0|1|P", h.composeFrame(-1, 0));
    }

    @Test public void freshWindowsAndModes() {
        h.speedLimit = 60;
        h.speedLimitMs = now - 119_000;
        street("Le Loi", 59_000);
        assertEquals("1|0|1|60 \u00b7 Le Loi", h.composeFrame(4, 0));
        h.setMode(1);
        assertEquals("1|0|1|60 \u00b7 D", h.composeFrame(-1, 0));
        h.setMode(3);
        assertEquals("3|300|0|", h.composeFrame(-1, 0));
        h.setMode(2);
        street("Le Loi", 60_000);
        h.speedLimitMs = now - 120_000;
        assertEquals("1|0|1|D", h.composeFrame(-1, 0));
        h.speedLimitMs = now;
        nav(3, 12500, "Quốc lộ 1");
        assertEquals("3|32700|1|13km GH 60 \u00b7 QL1", h.composeFrame(-1, 0));
        nav(2, 800, "Đường Lê Lợi");
        assertEquals("2|8000|1|GH 60 \u00b7 Đ. Lê Lơi", h.composeFrame(-1, 0));
        h.speedLimit = 0;
        assertEquals("2|8000|1|Đ. Lê Lơi", h.composeFrame(-1, 0));
        h.navUpdateMs = now - 15_000;
        h.setMode(3);
        assertEquals("3|300|0|", h.composeFrame(-1, 0));
    }

    @Test public void widthFolding() {
        h.setWidth(10);
        nav(1, 100, "Nguyen Thi Minh Khai");
        assertEquals("1|1000|1|Nguyen Thi", h.composeFrame(-1, 0));
        assertEquals("abc", joinAlternating("", " abc ", 10, 0));
        assertEquals("60 \u00b7 ab", joinAlternating("60", "ab", 7, 0));
        assertEquals("Nguyen Thi", joinAlternating("GH 60", "Nguyen Thi Minh Khai", 10, 5_999));
        assertEquals("GH 60", joinAlternating("GH 60", "Nguyen Thi Minh Khai", 10, 6_000));
        assertEquals("Nguyen Thi", joinAlternating("GH 60", "Nguyen Thi Minh Khai", 10, 9_000));
        h.setWidth(41);
        h.setWidth(7);
        assertEquals(10, h.getWidth());
    }

    @Test public void formatting() {
        assertEquals("1|0|1|a/b c", formatLine(6, -5, " a|b\nc "));
        assertEquals("48|32700|1|Ơ", formatLine(48, 5000, "Ờ"));
        assertEquals("34|12340|1|", formatLine(34, 1234, ""));
        assertEquals("1|0|1|", formatLine(49, 0, ""));
        assertEquals(40, formatLine(1, 0, "x".repeat(50)).length() - 6);
        assertEquals("4,6km", formatDistance(4560));
        assertEquals("10,0km", formatDistance(9960));
        assertEquals("0,0km", formatDistance(40));
        assertEquals("10km", formatDistance(10000));
        assertEquals("13km", formatDistance(12500));
        assertEquals(37, bearingToCode(0));
        assertEquals(37, bearingToCode(14));
        assertEquals(38, bearingToCode(15));
        assertEquals(40, bearingToCode(90));
        assertEquals(46, bearingToCode(-90));
        assertEquals(48, bearingToCode(344));
        assertEquals(37, bearingToCode(345));
        assertEquals(43, bearingToCode(540));
    }
}
