// Stand-in for androidx.core's ResourcesCompat (no registry serves it).
package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

public final class ResourcesCompat {
    public static Typeface getFont(Context context, int id) {
        return context.getResources().getFont(id);
    }
}
