// Stand-in for androidx.activity's FullyDrawnReporter (no registry serves it).
package androidx.activity;

import java.util.ArrayList;

public final class p_2 {
    public final ArrayList<Runnable> b = new ArrayList<>();
    public boolean c;

    // Reports once: runs the waiting callbacks and drops them.
    public static void a(p_2 reporter) {
        synchronized (reporter) {
            if (reporter.c) return;
            reporter.c = true;
            for (Runnable r : reporter.b) r.run();
            reporter.b.clear();
        }
    }
}
