/*
 * Stands in for datepicker.c_2, the shipped build's CalendarStyle, for its two year styles: b for
 * the current year and a_3 for the others.
 */
package com.google.android.material.datepicker;

public final class c_2 {

    public F0.g a_3;
    public F0.g b;
}
