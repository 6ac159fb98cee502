// Stand-in for androidx.core's font thread factory (no registry serves it).
package app.font;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryConfig implements ThreadFactory {
    public String name;
    // android.os.Process thread priority
    public int priority;

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(() -> {
            Process.setThreadPriority(priority);
            r.run();
        }, name);
    }
}
