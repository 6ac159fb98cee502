// Stand-in for androidx.lifecycle's Lifecycle.Event (no registry serves it).
package androidx.lifecycle;

public enum m_2 {
    ON_PAUSE,
    ON_STOP
}
