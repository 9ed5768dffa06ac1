/*
 * Feeds a paged list with one item per month, each bound to a month label and a day grid. The
 * constructor checks that the current page lies between the first and last pages, works out a
 * fixed item height and turns on stable IDs. getItemId and onBindViewHolder both find the month for
 * a position by adding that many months to the first page's calendar, so position 0 is always the
 * first page. onCreateViewHolder inflates each holder and stretches it to the fixed height only
 * when the window is fullscreen.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

public final class t_2 extends RecyclerView.Adapter<s_2> {

    /**
     * Pixel height of one month item, applied only in fullscreen mode.
     */
    public final int e;
    public final b_2 c;
    public final H0.q_2 d;

    public t_2(ContextThemeWrapper contextThemeWrapper, b_2 calendarConstraints, H0.q_2 dateSelector) {
        p_2 firstPage = calendarConstraints.d;
        p_2 currentPage = calendarConstraints.g;
        // Pages are compared by their calendars, and both checks run before any field is stored,
        // so a bad order leaves no half-built adapter.
        if (firstPage.d.compareTo(currentPage.d) > 0) {
            throw new IllegalArgumentException("firstPage cannot be after currentPage");
        }
        if (currentPage.d.compareTo(calendarConstraints.e.d) > 0) {
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        int maximumWeeks = q_2.d;
        // One row per week, plus an extra row in fullscreen mode.
        this.e = (contextThemeWrapper.getResources().getDimensionPixelSize(2131100279) * maximumWeeks) + (n_2.K(contextThemeWrapper, android.R.attr.windowFullscreen) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100279) : 0);
        this.c = calendarConstraints;
        this.d = dateSelector;
        // Stable IDs can only be switched on while no observer is registered, so this must run
        // before the adapter is attached.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        // Item count is the j value of the constraints; positions stay below it.
        return this.c.j;
    }

    @Override
    public final long getItemId(int position) {
        // Calendar field 2 is MONTH, so with a January first page position 3 yields April, and
        // that month's time in milliseconds is its stable ID.
        Calendar calendar = x_2.b(this.c.d.d);
        calendar.add(2, position);
        return new p_2(calendar).d.getTimeInMillis();
    }

    @Override
    public final void onBindViewHolder(s_2 viewHolder, int position) {
        Calendar calendar = x_2.b(this.c.d.d);
        calendar.add(2, position);
        p_2 month = new p_2(calendar);
        viewHolder.t.setText(month.c());
        MaterialCalendarGridView gridView = (MaterialCalendarGridView) viewHolder.u.findViewById(2131230967);
        // A grid that already shows this month keeps its adapter and is only redrawn; a missing
        // adapter or a different month leads to a new month adapter.
        if (gridView.a() == null || !month.equals(gridView.a().a)) {
            new q_2(month, this.c);
            throw null;
        }
        gridView.invalidate();
        gridView.a().getClass();
        throw null;
    }

    @Override
    public final s_2 onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(2131427406, viewGroup, false);
        // Only in fullscreen do items get match-parent width (-1) and the fixed height e; the
        // boolean passed to the holder records which case applied.
        if (n_2.K(viewGroup.getContext(), android.R.attr.windowFullscreen)) {
            linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, this.e));
            return new s_2(linearLayout, true);
        }
        return new s_2(linearLayout, false);
    }
}
