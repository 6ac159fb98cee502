package com.pritevik.bridge.lic;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * Kiểm tra key offline. Key = base64url(hạn 8 byte big-endian ms, 0 = vĩnh viễn | chữ ký ECDSA P-256 DER)
 * trên "MÃXE|BIỂNSỐ|hạn" (mã xe 8 ký tự normCar, biển normPlate). Chỉ có khoá công khai ở đây.
 */
public final class LicenseCore {
    private static final String PUB = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAExT/RIwVJxdfMFMNGXnTscTG8+7cbXPl8MEX3"
            + "PsfNuoMgM+W/tdFtKMNPSOyIg2YzHgwXzBGsYYUHH1JmKX9RGQ==";

    public static final class Result {
        public final boolean ok;
        public final String error;
        /** Hạn của key (ms), 0 = vĩnh viễn. */
        public final long expiresAtMs;

        public Result(boolean ok, String error, long expiresAtMs) {
            this.ok = ok;
            this.error = error;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /** "51M-156.07" → "51M15607". */
    public static String normPlate(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]", "");
    }

    /** Mã xe 16-hex → mã ngắn 8 ký tự (gập XOR hai nửa), sai dạng → null. */
    public static String normCar(String hex) {
        String n = hex == null ? "" : hex.trim().toLowerCase(Locale.ROOT);
        if (!n.matches("[0-9a-f]{16}")) return null;
        long v = Long.parseUnsignedLong(n, 16);
        return String.format(Locale.ROOT, "%08X", (int) (v ^ (v >>> 32)));
    }

    /** Mã xe hiển thị: "0CCB-AAE0". */
    public static String displayCar(String hex) {
        String c = normCar(hex);
        return c == null ? null : c.substring(0, 4) + "-" + c.substring(4);
    }

    public static Result verify(String car, String plate, String key, long now) {
        byte[] raw;
        try {
            raw = Base64.decode(key == null ? "" : key.trim(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IllegalArgumentException e) {
            raw = new byte[0];
        }
        long exp = raw.length > 16 ? ByteBuffer.wrap(raw).getLong() : -1;
        if (exp < 0) return new Result(false, "Key không đúng định dạng", 0);
        String c = normCar(car);
        if (c == null) return new Result(false, "Chưa đọc được mã xe (kiểm tra kết nối Mazda Connect)", 0);
        String p = normPlate(plate);
        if (p.length() < 5) return new Result(false, "Biển số không hợp lệ", 0);
        if (exp != 0 && now >= exp) return new Result(false, "Key đã hết hạn", exp);
        boolean good;
        try {
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUB, Base64.NO_WRAP)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pk);
            s.update((c + "|" + p + "|" + exp).getBytes(StandardCharsets.UTF_8));
            good = s.verify(raw, 8, raw.length - 8);
        } catch (Exception e) {
            good = false;
        }
        return good ? new Result(true, null, exp) : new Result(false, "Key không đúng với mã xe và biển số này", 0);
    }
}
