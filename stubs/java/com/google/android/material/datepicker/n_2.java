// Stand-in for Material's MaterialDatePicker (no registry serves it).
package com.google.android.material.datepicker;

public class n_2 {
    public static int F0;

    public void I() {
    }
}
