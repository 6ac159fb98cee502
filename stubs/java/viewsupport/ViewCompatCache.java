// Stand-in for androidx.core's ViewCompat view map (no registry serves it).
package viewsupport;

import java.util.WeakHashMap;

public final class ViewCompatCache {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
