// Stand-in for androidx.core's font fetch result (no registry serves it).
package app.font;

import android.graphics.Typeface;

public final class FontResult {
    public final Typeface typeface;
    // 0 = ok, else the failure reason
    public final int status;

    public FontResult(Typeface typeface) {
        this.typeface = typeface;
        this.status = 0;
    }

    public FontResult(int status) {
        this.typeface = null;
        this.status = status;
    }
}
