// Stand-in for androidx.collection's SimpleArrayMap (no registry serves it).
package k;

/**
 * A HashMap here, whereas androidx's SimpleArrayMap is array-backed and is not a java.util.Map.
 */
public class k_2 extends java.util.HashMap {
}
