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
    public final Object a;
    public final Object b;
    public final int mode;

    public DelayedAction(Object a, int mode) {
        this(a, null, mode);
    }

    public DelayedAction(Object a, Object b, int mode) {
        this.a = a;
        this.b = b;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                ((LifecycleCallbacks) a).token = b;
                break;
            case 2:
                ((Application) a).unregisterActivityLifecycleCallbacks((LifecycleCallbacks) b);
                break;
            case 3:
                ((Context) a).startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                CastActivity cast = CastActivity.instance;
                if (cast != null && !cast.isFinishing()) cast.enterPip();
                break;
        }
    }
}
