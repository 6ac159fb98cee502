// Stand-in for Material's TextInputLayout (no registry serves it).
package com.google.android.material.textfield;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    // input frame
    public final FrameLayout d;
    // end layout, holding the end icon g
    public final EndLayout c = new EndLayout();

    public TextInputLayout(Context context) {
        super(context);
        addView(d = new FrameLayout(context));
        d.addView(c.g = new ImageButton(context));
    }

    public static final class EndLayout {
        public View g;
    }
}
