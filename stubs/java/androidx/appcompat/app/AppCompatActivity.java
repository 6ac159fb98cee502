// Stand-in for androidx.appcompat's AppCompatActivity (no registry serves it).
package androidx.appcompat.app;

public class AppCompatActivity extends androidx.fragment.app.u_2 {
}
