// Stand-in for androidx.collection's ArrayMap (no registry serves it).
package k;

public class b_2 extends java.util.HashMap {
}
