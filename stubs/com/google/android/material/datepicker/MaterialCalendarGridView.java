/*
 * Stands in for datepicker.MaterialCalendarGridView, the day grid of one month: a plain GridView.
 * a() is the month adapter it shows, none until one is set.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public final class MaterialCalendarGridView extends GridView {

    public MaterialCalendarGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final q_2 a() {
        return (q_2) getAdapter();
    }
}
