package com.pritevik.bridge.lic;

import static com.pritevik.bridge.lic.LicenseCore.verify;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCoreTest {
    static final String CAR = "1234567800000001", P = "51M-156.07";
    static final String FORMAT = "Key không đúng định dạng", NOCAR = "Chưa đọc được mã xe (kiểm tra kết nối Mazda Connect)",
            PLATE = "Biển số không hợp lệ", EXPIRED = "Key đã hết hạn", SIG = "Key không đúng với mã xe và biển số này";

    /** Well-formed key: expiry, then bytes that are no signature. */
    static String key(long exp, int len) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(len).putLong(exp).array());
    }

    static void rejects(String error, String car, String plate, String key, long now) {
        LicenseCore.Result r = verify(car, plate, key, now);
        assertFalse(r.ok);
        assertEquals(error, r.error);
    }

    @Test public void normalises() {
        assertEquals("51M15607", LicenseCore.normPlate("51m-156.07"));
        assertEquals("", LicenseCore.normPlate(null));
        assertEquals("12345679", LicenseCore.normCar(" 1234567800000001 "));
        assertEquals("1234-5679", LicenseCore.displayCar("1234567800000001"));
        assertNull(LicenseCore.normCar("12345678000000"));
        assertNull(LicenseCore.displayCar(null));
    }

    @Test public void rejectsEachBranchInOrder() {
        long now = 1_700_000_000_000L;
        for (String k : new String[] {null, "", "!!??", key(now + 1, 16), key(-5, 80)}) rejects(FORMAT, CAR, P, k, now);
        rejects(FORMAT, null, null, "!!??", now);
        for (String c : new String[] {null, "xyz", "123456780000000g"}) rejects(NOCAR, c, P, key(0, 80), now);
        rejects(NOCAR, null, "", key(1, 80), now);
        rejects(PLATE, CAR, "51-M.1", key(0, 80), now);
        rejects(PLATE, CAR, null, key(1, 80), now);
        LicenseCore.Result r = verify(CAR, P, key(now, 80), now);
        assertEquals(EXPIRED, r.error);
        assertEquals(now, r.expiresAtMs);
        rejects(EXPIRED, CAR, P, " " + key(now - 1, 80) + " ", now);
        rejects(SIG, CAR, P, key(now + 1, 80), now);
        rejects(SIG, CAR, P, key(0, 72), Long.MAX_VALUE);
    }
}
