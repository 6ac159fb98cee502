/*
 * Comparator whose mode selects what it orders: byte arrays, by length and then by the first
 * differing byte, or files, newest lastModified first.
 */
package app.font;

import java.io.File;
import java.util.Comparator;

public final class DataComparator implements Comparator {
    public final int mode;

    public DataComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                byte[] firstBytes = (byte[]) first;
                byte[] secondBytes = (byte[]) second;
                if (firstBytes.length != secondBytes.length) {
                    // Shorter arrays always sort first regardless of content, so {9} comes before
                    // {0, 0}.
                    return firstBytes.length - secondBytes.length;
                }
                for (int i = 0; i < firstBytes.length; i++) {
                    if (firstBytes[i] != secondBytes[i]) {
                        // Java bytes are signed, so a byte with the high bit set, such as (byte)
                        // 0x80 = -128, sorts before 0x01.
                        return firstBytes[i] - secondBytes[i];
                    }
                }
                return 0;
            default:
                File firstFile = (File) first;
                File secondFile = (File) second;
                // newest first
                return Long.compare(secondFile.lastModified(), firstFile.lastModified());
        }
    }
}
