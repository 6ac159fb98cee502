// Stand-in for a kotlin Function0 as androidx.activity uses it (no registry serves it).
package function;

public interface ResultSupplier {
    Object reportFullyDrawn();
}
