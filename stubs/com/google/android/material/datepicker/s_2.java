/*
 * Stands in for datepicker.s_2, the shipped build's month pager holder: the month item's title t
 * and day grid u. The title shows only when the holder is made with its header (fullscreen).
 */
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltefen.cafe.R;

public final class s_2 extends RecyclerView.ViewHolder {

    public final TextView t;
    public final MaterialCalendarGridView u;

    public s_2(LinearLayout container, boolean showHeader) {
        super(container);
        this.t = container.findViewById(R.id.month_title);
        this.u = container.findViewById(R.id.month_grid);
        if (!showHeader) {
            this.t.setVisibility(View.GONE);
        }
    }
}
