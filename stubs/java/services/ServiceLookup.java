// Stand-in for androidx.core's ContextCompat.getSystemService (no registry serves it).
package services;

import android.content.Context;

public final class ServiceLookup {
    public static <T> T get(Context context, Class<T> type) {
        return context.getSystemService(type);
    }
}
