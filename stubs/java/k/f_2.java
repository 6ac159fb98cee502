// Stand-in for androidx.collection's LruCache (no registry serves it).
package k;

public class f_2 extends android.util.LruCache {
    public f_2(int maxSize) {
        super(maxSize);
    }

    public final Object a(Object key) {
        return get(key);
    }

    public final Object b(Object key, Object value) {
        return put(key, value);
    }
}
