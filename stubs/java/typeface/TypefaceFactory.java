// Stand-in for androidx.core's TypefaceCompat implementation (no registry serves it).
package typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import app.font.FontEntry;

public class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    // Builds the typeface from the entry nearest the style (bit 0 bold, bit 1 italic).
    public Typeface createFromFonts(Context context, FontEntry[] fonts, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontEntry best = null;
        // Keeps only the single closest entry, unlike TypefaceCompat on API 29 and up, which puts
        // every font into one family.
        for (FontEntry f : fonts) {
            if (best == null || Math.abs(f.weight - weight) * 2 + (f.italic == italic ? 0 : 1)
                    < Math.abs(best.weight - weight) * 2 + (best.italic == italic ? 0 : 1)) best = f;
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(best.uri, "r")) {
            return new Typeface.Builder(pfd.getFileDescriptor()).setTtcIndex(best.ttcIndex)
                    .setWeight(best.weight).setItalic(best.italic).build();
        } catch (Exception e) {
            return null;
        }
    }
}
