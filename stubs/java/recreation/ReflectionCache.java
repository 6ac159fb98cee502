// Stand-in for androidx.core's ActivityRecreator reflection cache (no registry serves it).
package recreation;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ReflectionCache {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class activityThreadClass = find(0, null);
    public static final Field mainThreadField = (Field) find(1, "mMainThread");
    public static final Field tokenField = (Field) find(1, "mToken");
    public static final Method performStopWithThreeParams = (Method) find(2, "performStopActivity",
            IBinder.class, boolean.class, String.class);
    public static final Method performStopWithTwoParams = (Method) find(2, "performStopActivity",
            IBinder.class, boolean.class);
    /**
     * Looked up on every API level here, whereas ActivityRecreator resolves
     * requestRelaunchActivity only on API 26 and 27.
     */
    public static final Method requestRelaunchMethod = (Method) find(2, "requestRelaunchActivity",
            IBinder.class, List.class, List.class, int.class, boolean.class, Configuration.class,
            Configuration.class, boolean.class, boolean.class);

    // kind 0: the ActivityThread class; 1: an Activity field; 2: an ActivityThread method. null if missing.
    private static <T> T find(int kind, String name, Class... params) {
        try {
            if (kind == 0) return (T) Class.forName("android.app.ActivityThread");
            AccessibleObject member = kind == 1 ? Activity.class.getDeclaredField(name)
                    : activityThreadClass.getDeclaredMethod(name, params);
            member.setAccessible(true);
            return (T) member;
        } catch (Throwable t) {
            return null;
        }
    }
}
