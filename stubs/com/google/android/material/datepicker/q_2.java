/*
 * Stands in for datepicker.q_2, the shipped build's MonthAdapter: the day grid's adapter for one
 * month a. d is the most weeks a month can touch (6), one grid row each.
 */
package com.google.android.material.datepicker;

import java.util.Calendar;
import java.util.TimeZone;

public class q_2 {

    public static final int d = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getMaximum(4);

    public final p_2 a;

    public q_2(p_2 month, b_2 calendarConstraints) {
        this.a = month;
    }
}
