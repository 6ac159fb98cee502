// Stand-in for androidx.core's Consumer (R8-renamed; no registry serves it).
package callback;

public interface ResultConsumer {
    void deliver(Object value);
}
