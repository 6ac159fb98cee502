// Stand-in for androidx.collection's ArrayMap (R8-renamed; no registry serves it).
package k;

public class b_2 extends java.util.HashMap {
}
