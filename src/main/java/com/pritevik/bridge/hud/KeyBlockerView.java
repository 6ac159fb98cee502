package com.pritevik.bridge.hud;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * View giu focus khi man Mazda dang hien: nuot moi phim tru am luong (24/25) va mute (164).
 */
public final class KeyBlockerView extends View {
    public KeyBlockerView(Context context) { super(context); }

    @Override public final boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // Volume and mute go through the normal dispatch so they keep working.
        if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                || code == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(e);             // de he thong xu ly
        }
        // Other keys are swallowed on both down and up, but are counted once per press.
        if (e.getAction() == KeyEvent.ACTION_UP) {
            MazdaGuard.droppedKeyCount++;
            Log.i("MazdaShield", "dropped key "
                    + KeyEvent.keyCodeToString(code) + " while Mazda view is up");
        }
        return true;   // nuot het phim khac
    }
}
