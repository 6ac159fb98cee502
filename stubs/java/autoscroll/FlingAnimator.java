// Stand-in for androidx.core's AutoScrollHelper scroller (no registry serves it).
package autoscroll;

public final class FlingAnimator {
    public long startTime;
    public long lastTime;
    // -1 until a stop is asked for
    public long endTime = -1;
    public int duration = 500;
    // pixels per ms at full speed; its sign is the direction
    public float scale;
    public float fraction;

    // Share of the ramp done since the start, 0..1.
    public float computeProgress(long now) {
        return fraction = Math.min(1f, Math.max(0f, (now - startTime) / (float) duration));
    }
}
