// Stand-in for androidx.core's ActivityRecreator lifecycle check callbacks (no registry serves it).
package recreation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;
    // token of the activity being recreated, set once the relaunch is posted
    public Object token;
    public boolean started;
    public boolean destroyed;

    public LifecycleCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) { if (a == activity) started = true; }
    @Override public void onActivityResumed(Activity a) {}
    /**
     * Empty in this stub, while ActivityRecreator's callback uses onActivityPaused to queue a stop
     * for the destroyed activity.
     */
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) { if (a == activity) destroyed = true; }
}
