// Stand-in for androidx.activity's ComponentActivity (no registry serves it).
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    // Lets a posted runnable (j_2 case 0) reach the platform back handling.
    public static void access$001(ComponentActivity activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    public void invalidateMenu() {
        invalidateOptionsMenu();
    }
}
