// Stand-in for androidx.activity's fully-drawn executor (no registry serves it).
package androidx.activity;

public final class n_2 {
    // The runnable waiting for the next frame; d_2 case 1 runs and clears it.
    public Runnable b;
}
