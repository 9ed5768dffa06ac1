/*
 * Robolectric tests that build p_2 months through a helper, combine three of them into a b_2, and
 * check what t_2 and z_2 report: item counts, per-position ids, rejected argument orders and the
 * layout of the view holders they create. A ContextThemeWrapper applies each theme, so one test
 * can compare a fullscreen theme with a windowed one.
 */
package com.google.android.material.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatePickerPiecesTest {

    /**
     * Calendar months are zero-based, so the one-based month is shifted: month(2024, 6) is the
     * 15th of June 2024. clear() first drops the current time of day, so two calls with the same
     * arguments give the same instant.
     */
    private static p_2 month(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 15);
        return new p_2(calendar);
    }

    /**
     * Resources and attributes then resolve against the given platform style.
     */
    private static ContextThemeWrapper themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void monthPagerCountsMonthsAndIdsEachPositionByItsMonth() {
        ContextThemeWrapper context = themed(android.R.style.Theme_Material_NoActionBar);
        p_2 first = month(2023, 11);
        p_2 current = month(2024, 6);
        p_2 last = month(2025, 2);
        // The b_2 arguments are first, last and current in that order.
        t_2 pager = new t_2(context, new b_2(first, last, current), null);

        // November 2023 through February 2025 inclusive is 2 + 12 + 2 = 16 positions.
        assertEquals(16, pager.getItemCount());
        // Each id is expected to be the UTC epoch milliseconds of the first day of that position's
        // month: position 0 is November 2023, position 2 is January 2024 and position 15 is
        // February 2025.
        assertEquals(LocalDate.of(2023, 11, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), pager.getItemId(0));
        assertEquals(LocalDate.of(2024, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), pager.getItemId(2));
        assertEquals(LocalDate.of(2025, 2, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), pager.getItemId(15));

        // In the first call the third month, November 2023, falls before the first, June 2024. In
        // the second, the third, February 2025, falls after the second, June 2024. Both are
        // expected to throw.
        assertThrows(IllegalArgumentException.class, () -> new t_2(context, new b_2(current, last, first), null));
        assertThrows(IllegalArgumentException.class, () -> new t_2(context, new b_2(first, current, last), null));
    }

    @Test
    public void monthPagerItemTakesTheFixedHeightOnlyInFullscreen() {
        ContextThemeWrapper fullscreen = themed(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        b_2 constraints = new b_2(month(2024, 1), month(2024, 12), month(2024, 3));
        t_2 pager = new t_2(fullscreen, constraints, null);
        // Read from the themed resources, so the expected height matches what the adapter sees.
        int rowHeight = fullscreen.getResources().getDimensionPixelSize(com.peltefen.cafe.R.dimen.calendar_day_height);

        s_2 item = pager.onCreateViewHolder(new FrameLayout(fullscreen), 0);
        ViewGroup.LayoutParams params = item.itemView.getLayoutParams();
        // -1 is MATCH_PARENT; the height is expected to be seven row heights.
        assertEquals(-1, params.width);
        assertEquals(7 * rowHeight, params.height);
        assertEquals(View.VISIBLE, item.t.getVisibility());

        ContextThemeWrapper windowed = themed(android.R.style.Theme_Material_NoActionBar);
        s_2 plain = new t_2(windowed, constraints, null).onCreateViewHolder(new FrameLayout(windowed), 0);
        // Under the windowed theme the item keeps wrap-content height without RecyclerView params,
        // and t is hidden.
        assertFalse(plain.itemView.getLayoutParams() instanceof RecyclerView.LayoutParams);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, plain.itemView.getLayoutParams().height);
        assertEquals(View.GONE, plain.t.getVisibility());
    }

    @Test
    public void yearGridCountsYearsAndMakesAYearItem() {
        l_2 calendar = new l_2();
        calendar.Y = new b_2(month(2020, 1), month(2030, 12), month(2024, 6));
        z_2 grid = new z_2(calendar);

        // 2020 through 2030 inclusive is eleven years.
        assertEquals(11, grid.getItemCount());
        y_2 item = grid.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // The holder's t field is expected to be the very view it wraps.
        assertTrue(item.itemView == item.t);
    }
}
