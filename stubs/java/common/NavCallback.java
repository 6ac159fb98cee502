// Stand-in for androidx.core's font request callback holder (R8-renamed; no registry serves it).
package common;

public final class NavCallback {
    // the font callback (nav.NavIntents), told on the main thread
    public Object callback;
}
