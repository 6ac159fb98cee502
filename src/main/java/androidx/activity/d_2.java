package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.f0_2;
import androidx.lifecycle.m_2;

import app.bridge.TinyHttpServer;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import control.ClientHandler;

import control.DelayedAction;

import sheet.PendingHideTask;

import drag.DragHelper;

import nav.NavIntents;

import recreation.LifecycleCallbacks;
import recreation.ReflectionCache;

import endicon.DropdownController;
import endicon.SearchBarController;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The target is cast to the type each case expects, so a mismatched pair throws
 * ClassCastException. Values 3 and 9 fall through to the default case.
 */
public final class d_2
		implements Runnable {

	// Selects which action run() performs.
	public final int mode;

	// Object the action works on.
	public final Object target;

	public d_2(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void run() {
    switch (mode) {
      case 0:
        ((ComponentActivity) this.target).invalidateMenu();
        break;
      case 1:
        // The field is cleared only after the runnable returns, so it runs at most once per
        // assignment unless it throws.
        n_2 pendingRunnableHolder = (n_2) this.target;
        Runnable pending = pendingRunnableHolder.b;
        if (pending != null) {
          pending.run();
          pendingRunnableHolder.b = null;
        }
        break;
      case 2:
        p_2.a((p_2) this.target);
        break;

      case 4:
        Activity activity = (Activity) this.target;
        // An activity that is finishing is never recreated.
        if (activity.isFinishing()) {
          break;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 28 a plain recreate() is used.
        if (sdkInt >= Build.VERSION_CODES.P) {
          activity.recreate();
          return;
        }
        // On API 26 and 27 the reflective relaunch method is required. Below 26 only a performStop
        // variant must exist.
        boolean isOreo = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1;
        Method relaunchMethod = ReflectionCache.requestRelaunchMethod;
        if ((!isOreo || relaunchMethod != null)
            && (ReflectionCache.performStopWithTwoParams != null
                || ReflectionCache.performStopWithThreeParams != null)) {
          try {
            Object token = ReflectionCache.tokenField.get(activity);
            if (token != null) {
              Object activityThread = ReflectionCache.mainThreadField.get(activity);
              if (activityThread != null) {
                Application application = activity.getApplication();
                LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks(activity);
                // The callbacks are registered before the relaunch. The second DelayedAction is
                // posted in finally, so it is queued even when the relaunch throws.
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                Handler handler = ReflectionCache.mainHandler;
                handler.post(new DelayedAction(lifecycleCallbacks, token, 1));
                try {
                  if (isOreo) {
                    // The nine arguments must match the reflected method's parameter order: token
                    // first, then null, 0 or false.
                    Object[] args = new Object[9];
                    args[0] = token;
                    args[1] = null;
                    args[2] = null;
                    args[3] = 0;
                    Boolean bool = Boolean.FALSE;
                    args[4] = bool;
                    args[5] = null;
                    args[6] = null;
                    args[7] = bool;
                    args[8] = bool;
                    relaunchMethod.invoke(activityThread, args);
                  } else {
                    activity.recreate();
                  }
                } finally {
                  handler.post(new DelayedAction(application, lifecycleCallbacks, 2));
                }
                return;
              }
            }
          } catch (Throwable th) {
            // Fall back to a plain recreate below.
          }
        }
        // This is reached when a reflective member is missing, the token or thread is null, or any
        // step throws.
        activity.recreate();
        break;

			case 5:
				View view = (View) this.target;
				((InputMethodManager) view.getContext().getSystemService("input_method"))
						.showSoftInput(view, 0);
				break;

			case 6:
				f0_2 lifecycleOwner = (f0_2) this.target;
				NavIntents.checkParameterNotNull(lifecycleOwner, "this$0");
				// ON_PAUSE is sent only when b is 0. ON_STOP follows only when a is 0 and pause
				// was sent, and d records that stop was sent.
				if (lifecycleOwner.b == 0) {
					lifecycleOwner.c = true;
					lifecycleOwner.f.e(m_2.ON_PAUSE);
				}
				if (lifecycleOwner.a == 0 && lifecycleOwner.c) {
					lifecycleOwner.f.e(m_2.ON_STOP);
					lifecycleOwner.d = true;
				}
				break;

			case 7:
				TinyHttpServer tinyHttpServer = (TinyHttpServer) this.target;
				tinyHttpServer.getClass();
				try {
					// accept() blocks, so this case must run off the main thread. Each connection
					// is handed to the executor.
					tinyHttpServer.serverSocket = new ServerSocket(8888);
					Log.i("TinyHttpServer", "TinyHttpServer started on port 8888");
					while (tinyHttpServer.running) {
						if (tinyHttpServer.serverSocket.isClosed())
							break;
						Socket socket = tinyHttpServer.serverSocket.accept();
						tinyHttpServer.executor.submit(new ClientHandler(tinyHttpServer, 5, socket));
					}
				} catch (Exception e) {
					// Errors raised after running is cleared, such as from closing the socket to
					// stop, are not logged.
					if (tinyHttpServer.running) {
						Log.e("TinyHttpServer", "Server error", e);
					}
				}
				break;

			case 8:
				((CarouselLayoutManager) this.target).j0();
				break;

			case 10:
				PendingHideTask pendingHideTask = (PendingHideTask) this.target;
				// scheduled is cleared first so that a new task can be posted from within hide().
				pendingHideTask.scheduled = false;
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) pendingHideTask.behavior;
				DragHelper dragHelper = sideSheetBehavior.i;
				if (dragHelper != null && dragHelper.continueSettling()) {
					pendingHideTask.hide(pendingHideTask.child);
				} else if (sideSheetBehavior.h == 2) {
					sideSheetBehavior.r(pendingHideTask.child);
				}
				break;

			case 11:
				((SearchBarController) this.target).animateIcon(true);
				break;
			case 12:
				DropdownController dropdownController = (DropdownController) this.target;
				// The end icon state mirrors whether the dropdown popup is currently showing.
				boolean isShowing = dropdownController.textView.isPopupShowing();
				dropdownController.setEndIconChecked(isShowing);
				dropdownController.endIconChecked = isShowing;
				break;
			default:
				((TextInputLayout) this.target).d.requestLayout();
				break;
		}
	}

}
