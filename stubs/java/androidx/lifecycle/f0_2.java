// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (no registry serves it).
package androidx.lifecycle;

public final class f0_2 {
    public static final f0_2 i = new f0_2();
    // started and resumed activity counts
    public int a;
    public int b;
    // pause sent, stop sent
    public boolean c = true;
    public boolean d = true;
    public final Registry f = new Registry();

    public static final class Registry {
        public m_2 last;

        public void e(m_2 event) {
            last = event;
        }
    }
}
