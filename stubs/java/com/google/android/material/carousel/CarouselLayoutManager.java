// Stand-in for Material's CarouselLayoutManager (no registry serves it).
package com.google.android.material.carousel;

import android.view.View;

public class CarouselLayoutManager {
    public final View a;

    public CarouselLayoutManager(View recyclerView) {
        a = recyclerView;
    }

    // Refreshes the carousel's layout.
    public void j0() {
        a.requestLayout();
    }
}
