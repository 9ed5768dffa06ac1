/*
 * Stands in for datepicker.l_2, the shipped build's MaterialCalendar, for the two things the year
 * grid reads from it: its constraints Y and its item styles b0.
 */
package com.google.android.material.datepicker;

public final class l_2 {

    public b_2 Y;
    public c_2 b0;
}
