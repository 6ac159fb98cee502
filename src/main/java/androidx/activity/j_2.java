package androidx.activity;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;

import app.bridge.CompatUtils;
import app.bridge.GuardUtil;
import app.bridge.KitWarning;
import app.bridge.PlaylistItem;

import com.pritevik.bridge.DashOverlayView;
import com.pritevik.bridge.MainActivity;
import com.pritevik.bridge.hud.NavListener;
import com.pritevik.bridge.lic.License;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import actionbar.WindowMenuHolder;

import drawable.AnimatedDrawable;

import viewsupport.ViewAnimationHelper;

import menu.MenuBuilderWrapper;

import widget.ToolbarHost;

import sheet.PendingHideTask;

import autoscroll.FlingAnimator;
import autoscroll.ScrollHelper;
import autoscroll.ScrollerController;

import drag.DragHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Same dispatch pattern as d_2. Value 7 is not handled and falls to the default case, which casts
 * to TextInputLayout.
 */
public final class j_2 implements Runnable {
  // Selects which action run() performs.
  public final int mode;

  // Object the action works on.
  public final Object target;

  public j_2(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void run() {
    // For case 8, the status warning; null means the normal running text is shown.
    String warning = null;
    switch (mode) {
    	case 0:
        try {
        	ComponentActivity.access$001((ComponentActivity) target);
        	return;
        } catch (IllegalStateException illegalStateException) {
        	// Only these exact platform messages are swallowed. Any other message, or changed
        	// wording, is rethrown.
        	if (!TextUtils.equals(illegalStateException.getMessage(), "Can not perform this action after onSaveInstanceState")) {
        		throw illegalStateException;
					}
        	return;
        } catch (NullPointerException nullPointerException) {
        	if (!TextUtils.equals(
						    nullPointerException.getMessage(),
								"Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
              throw nullPointerException;
					}
        	return;
        }

				case 1:
          WindowMenuHolder atomicMenu = (WindowMenuHolder) target;
          Window.Callback callback = atomicMenu.callback;
          Menu menu = atomicMenu.getMenu();
          MenuBuilderWrapper menuBuilder =
              menu instanceof MenuBuilderWrapper ? (MenuBuilderWrapper) menu : null;
          // Change dispatch is paused while the menu is rebuilt, and finally resumes it even if a
          // callback throws.
          if (menuBuilder != null) {
            menuBuilder.stopDispatchingChanges();
          }
          try {
            menu.clear();
            // If either create or prepare returns false, the menu is left empty.
            if (!callback.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) {
              menu.clear();
            }
          } finally {
            if (menuBuilder != null) {
              menuBuilder.startDispatchingChanges();
            }
          }
          return;

      	case 2:
          ((AnimatedDrawable) target).setAnimating(true);
	        ((AnimatedDrawable) target).invalidateSelf();
          return;

        case 3:
	        ((ToolbarHost) target).cachedState = null;
          ((ToolbarHost) target).drawableStateChanged();
          return;

        case 4:
	        ((Toolbar) target).w();
					return;

        case 5:
          ScrollerController controller = (ScrollerController) target;
          if (controller.running) {

            // Start the animator
            if (controller.needsStart) {
              // The first frame after a start resets the timing. endTime -1 means no stop has been
              // requested yet.
              controller.needsStart = false;
              FlingAnimator animator = controller.flinger;
              animator.getClass();
	            animator.lastTime = animator.startTime = AnimationUtils.currentAnimationTimeMillis();
	            animator.endTime = -1;
              animator.fraction = 0.5f;
            }
            final FlingAnimator activeAnimator = controller.flinger;
	          // && binds tighter than ||, so shouldAnimate() returning false stops the animation
	          // regardless of endTime.
	          if (activeAnimator.endTime > 0 &&
			          AnimationUtils.currentAnimationTimeMillis()  > activeAnimator.endTime + activeAnimator.duration || !controller.shouldAnimate()) {
              controller.running = false;

						} else {
              if (controller.needsTouchCancel) {
                controller.needsTouchCancel = false;
                // A synthetic ACTION_CANCEL is sent once so the view drops any in-progress touch
                // before scrolling begins.
                long uptime = SystemClock.uptimeMillis();
                MotionEvent tmpEvent = MotionEvent.obtain(uptime,
																									        uptime,
																									        MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                controller.view.onTouchEvent(tmpEvent);
                tmpEvent.recycle();
              }

              if (activeAnimator.lastTime == 0) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
              }
              final long current = AnimationUtils.currentAnimationTimeMillis();
              final float totalInterpolation = activeAnimator.computeProgress(current);
              // The value is 4t - 4t², which is 0 at t=0 and t=1 and peaks at 1 when t=0.5. For
              // example, t=0.25 gives 0.75.
              final float easedProgress = totalInterpolation * 4.0f
							+ -4.0f * totalInterpolation * totalInterpolation;
              final long delta = current - activeAnimator.lastTime;
							activeAnimator.lastTime = current;

							// Truncates toward zero. For example, 16 ms × 0.75 × scale 2 gives 24.
							final int dx =
								(int)(delta * easedProgress * activeAnimator.scale);
              ScrollHelper.scrollBy(controller.scrollTarget, dx);
              // The runnable reposts itself each frame until running becomes false.
              ViewAnimationHelper.postOnAnimation(controller.view, this);
            }
        	}
	        return;

        case 6:
	        ((DragHelper) target).setDragState(0);
          return;

        case 8:
	        MainActivity.getOverlay((MainActivity) target).setCarCode(MainActivity.getLicense((MainActivity) target).carCode());
          String oneLine =
              MainActivity.trimIcon(MainActivity.getLicense((MainActivity) target).statusText());
          // Splits at the first separator found, checked in this order. With " cho " the word
          // stays on line one without the trailing space. With ": " the colon stays. With " — "
          // the dash is dropped. For example, "Key: ABC" becomes "Key:" and "ABC". A separator at
          // index 0 causes no split.
          int choIndex = oneLine.indexOf(" cho ");
          String secondLine;
          String firstLine;
          if (choIndex > 0) {
            String head = oneLine.substring(0, choIndex + 4);
            secondLine = oneLine.substring(choIndex + 5);
            firstLine = head;
          } else {
            int colon = oneLine.indexOf(": ");
            if (colon > 0) {
              String head = oneLine.substring(0, colon + 1);
              secondLine = oneLine.substring(colon + 2);
              firstLine = head;
            } else {
              int dashIndex = oneLine.indexOf(" — ");
              if (dashIndex > 0) {
                String head = oneLine.substring(0, dashIndex);
                secondLine = oneLine.substring(dashIndex + 3);
                firstLine = head;
              } else {
                firstLine = oneLine;
                secondLine = "";
              }
            }
          }
          int licenseState;
          // State is 0 when activated, 1 when the text starts with the given prefix, and 2
          // otherwise.
          if (MainActivity.getLicense((MainActivity) target).isActivated()) {
            licenseState = 0;
          } else if (oneLine.startsWith("Dùng thử")) {
            licenseState = 1;
          } else {
            licenseState = 2;
          }
          final DashOverlayView dashOverlayView =
              MainActivity.getOverlay((MainActivity) target);
                dashOverlayView.line1 = (firstLine != null) ? firstLine : "";
                dashOverlayView.line2 = (secondLine != null) ? secondLine : "";
                dashOverlayView.licenseState = licenseState;
	        dashOverlayView.invalidate();

	        // Kit warning: while a foreign kit is active, show the alert in the status
					// line instead of the normal "running" text.
          if (MainActivity.isBridgeRunning((MainActivity) target)
              && License.get((MainActivity) target).kitWarningCode() != null) {
            DashOverlayView warningView = MainActivity.getOverlay((MainActivity) target);
            warningView.statusText =
                "Bộ cài của xe khác — HUD không hiển thị (chạm để xem)";
            warningView.statusOk = false;
            warningView.warnFlag = false;
            warningView.invalidate();
            if (KitWarning.isWarningDue((MainActivity) target) && KitWarning.suppressed) {
              MainActivity.showKitWarning((MainActivity) target);
            }
          } else if (MainActivity.isBridgeRunning((MainActivity) target)) {
            ArrayList checklist = GuardUtil.buildChecklist((MainActivity) target);
            // A blocking item shows the setup message. Otherwise any item with state 2 shows
            // the waiting message. The update offer appears only when no other message was set.
            if (GuardUtil.findBlockingItem(checklist) == null) {
              Iterator iterator = checklist.iterator();
              while (iterator.hasNext()) {
                if (((PlaylistItem) iterator.next()).state == 2) {
                  warning = "Đang chờ Mazda Connect khởi động…";
                  break;
                }
              }
            } else {
              warning = "Chưa cài đặt xong — chạm để xem hướng dẫn";
            }
            if (warning == null && CompatUtils.getUpdateFile((MainActivity) target) != null) {
              warning = "Có bản cập nhật " + CompatUtils.getVersionLabel((MainActivity) target) + " — chạm để cài";
            }
            DashOverlayView statusView = MainActivity.getOverlay((MainActivity) target);
            if (warning != null) {
              statusView.setStatusWarn(warning);
            } else {
              statusView.statusText = "Đang chạy ngầm" + MainActivity.getVer((MainActivity) target);
              statusView.statusOk = true;
              statusView.warnFlag = false;
              statusView.invalidate();
            }
          }
          // Repeats every 3 s until the activity is finishing.
          if (!((MainActivity) target).isFinishing()) {
            MainActivity.getOverlay((MainActivity) target).postDelayed(this, 3000L);
          }
          return;

	      case 9:
          NavListener navListener = (NavListener) target;
          NavListener.rescan(navListener);
          // Rescans and reposts every 2 s, with no stop condition in this case.
          NavListener.getHandler(navListener).postDelayed(this, 2000L);
          return;

      case 10:
	      PendingHideTask pendingHideTask = (PendingHideTask) target;
				// Same flow as the side sheet case in d_2: hide again while the drag helper is
				// still settling.
				pendingHideTask.scheduled = false;
	      DragHelper dragHelper =
					((BottomSheetBehavior) pendingHideTask.behavior).M;
        if (dragHelper != null && dragHelper.continueSettling()) {
					pendingHideTask.hide(pendingHideTask.child);
        } else {
	        BottomSheetBehavior bottomSheetBehavior =
							(BottomSheetBehavior) pendingHideTask.behavior;
	        if (bottomSheetBehavior.L == 2) {
		        bottomSheetBehavior.C(pendingHideTask.child);
	        }
				}
          return;

        default:
          View clearView = ((TextInputLayout) target).c.g;
          // Jumping the drawables right after the click skips their state-change animation.
          clearView.performClick();
          clearView.jumpDrawablesToCurrentState();
          return;
	}
	}
}
