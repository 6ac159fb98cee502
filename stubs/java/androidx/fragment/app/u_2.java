// Stand-in for androidx.fragment's FragmentActivity (no registry serves it).
package androidx.fragment.app;

public class u_2 extends androidx.activity.ComponentActivity {
}
