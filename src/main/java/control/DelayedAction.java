package control;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pritevik.bridge.CastActivity;

import recreation.LifecycleCallbacks;

/**
 * 3: leave navigation to the home screen; 4..7: after Maps opened, bring a live CastActivity
 * back in picture-in-picture. Library modes (activity recreation): 1 hands the token to the
 * callbacks, 2 unregisters them.
 */
public final class DelayedAction implements Runnable {
    public final Object target;
    public final Object arg;
    public final int mode;

    public DelayedAction(Object target, int mode) {
        this(target, null, mode);
    }

    public DelayedAction(Object target, Object arg, int mode) {
        this.target = target;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                ((LifecycleCallbacks) target).token = arg;
                break;
            case 2:
                ((Application) target).unregisterActivityLifecycleCallbacks((LifecycleCallbacks) arg);
                break;
            case 3:
                ((Context) target).startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                CastActivity cast = CastActivity.instance;
                if (cast != null && !cast.isFinishing()) cast.enterPip();
                break;
        }
    }
}
