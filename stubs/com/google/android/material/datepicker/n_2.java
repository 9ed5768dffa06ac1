/*
 * Stands in for datepicker.n_2, the shipped build's MaterialDatePicker. K reads a boolean attribute
 * (such as android:windowFullscreen) from the context's theme, false when the theme does not set it.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.content.res.TypedArray;

public final class n_2 {

    private n_2() {
    }

    public static boolean K(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        boolean value = typedArray.getBoolean(0, false);
        typedArray.recycle();
        return value;
    }
}
