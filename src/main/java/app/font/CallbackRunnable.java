/*
 * Runnable whose behaviour is chosen by mode, with target, first and second meaning different
 * things in each mode. Mode 0 passes a typeface to the NavIntents held by a NavCallback, if any.
 * Mode 1 delivers second to a FontReply. Mode 2 runs a Callable and posts a mode-1 instance
 * carrying the result to the Handler in target, so delivery happens on that handler's thread; the
 * consumer in second must also be a FontReply, since mode 1 casts it.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import callback.ResultConsumer;
import common.NavCallback;
import nav.NavIntents;
import view.ViewHost;

import java.util.concurrent.Callable;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object first;
    public final Object second;

    public CallbackRunnable(Object target, Object first, Object second, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                NavCallback navCallback = (NavCallback) first;
                Typeface typeface = (Typeface) second;
                NavIntents listener = (NavIntents) navCallback.callback;
                if (listener != null) {
                    listener.onTypefaceRetrieved(typeface);
                    return;
                }
                return;
            case 1:
                ((FontReply) first).deliver(second);
                return;
            case 2:
                Object result = null;
                try {
                    result = ((Callable) first).call();
                } catch (Exception unused) {
                }
                ResultConsumer consumer = (ResultConsumer) second;
                ((Handler) target).post(new CallbackRunnable(this, consumer, result, 1));
                return;
            default:
                if (((View) second) != null) {
                    ((ViewHost) target).getClass();
                }
                return;
        }
    }
}
