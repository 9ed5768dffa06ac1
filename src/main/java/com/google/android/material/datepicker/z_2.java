/*
 * Feeds a list with one year per item, starting from year f of the calendar's Y.d, with the count
 * taken from Y.i. Binding formats the year for the default locale and picks one of two spoken
 * descriptions, depending on whether it is the current year. onCreateViewHolder inflates a plain
 * text view for each item.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public final class z_2 extends RecyclerView.Adapter<y_2> {

    public final l_2 c;

    public z_2(l_2 calendar) {
        this.c = calendar;
    }

    @Override
    public final int getItemCount() {
        return this.c.Y.i;
    }

    @Override
    public final void onBindViewHolder(y_2 holder, int position) {
        l_2 calendar = this.c;
        // Position is an offset from the base year, so base 2000 at position 5 shows 2005.
        int year = calendar.Y.d.f + position;
        holder.t.setText(String.format(Locale.getDefault(), "%d", new Object[]{Integer.valueOf(year)}));
        TextView textView = holder.t;
        Context context = textView.getContext();
        // Field 1 of the calendar from x_2.c() is YEAR, so the current-year description applies
        // only when the bound year equals the device's year.
        textView.setContentDescription(x_2.c().get(1) == year ? String.format(context.getString(2131755157), new Object[]{Integer.valueOf(year)}) : String.format(context.getString(2131755158), new Object[]{Integer.valueOf(year)}));
        c_2 calendarStyle = calendar.b0;
        if (x_2.c().get(1) == year) {
            F0.g currentYearStyle = calendarStyle.b;
        } else {
            F0.g yearStyle = calendarStyle.a_3;
        }
        throw null;
    }

    @Override
    public final y_2 onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        TextView textView = (TextView) LayoutInflater.from(viewGroup.getContext()).inflate(2131427410, viewGroup, false);
        return new y_2(textView);
    }
}
