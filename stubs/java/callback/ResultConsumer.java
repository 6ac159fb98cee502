// Stand-in for androidx.core's Consumer (no registry serves it).
package callback;

public interface ResultConsumer {
    void deliver(Object value);
}
