/*
 * Stands in for datepicker.x_2, the shipped build's UtcDates. b copies a calendar's day (year,
 * month, day of month) into a new UTC calendar at midnight; c is today's date that way.
 */
package com.google.android.material.datepicker;

import java.util.Calendar;
import java.util.TimeZone;

public final class x_2 {

    private x_2() {
    }

    public static Calendar b(Calendar calendar) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(calendar.get(1), calendar.get(2), calendar.get(5));
        return day;
    }

    public static Calendar c() {
        return b(Calendar.getInstance());
    }
}
