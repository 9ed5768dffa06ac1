/*
 * Stands in for datepicker.p_2, the shipped build's Month: one calendar month. d is its first day
 * as a UTC calendar and f its year; c() is its label ("January 2024"). Two months are equal when
 * they have the same year and month.
 */
package com.google.android.material.datepicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class p_2 {

    public final Calendar d;
    public final int f;

    public p_2(Calendar calendar) {
        Calendar firstDay = x_2.b(calendar);
        firstDay.set(5, 1);
        this.d = firstDay;
        this.f = firstDay.get(1);
    }

    public final String c() {
        SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        format.setTimeZone(this.d.getTimeZone());
        return format.format(this.d.getTime());
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof p_2)) {
            return false;
        }
        p_2 month = (p_2) other;
        return this.f == month.f && this.d.get(2) == month.d.get(2);
    }

    @Override
    public final int hashCode() {
        return this.f * 12 + this.d.get(2);
    }
}
