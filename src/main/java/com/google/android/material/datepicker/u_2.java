/*
 * Abstract fragment base that holds an insertion-ordered, duplicate-free set W.
 */
package com.google.android.material.datepicker;

import java.util.LinkedHashSet;

public abstract class u_2 extends androidx.fragment.app.Fragment {
   public final LinkedHashSet W = new LinkedHashSet<>();
}
