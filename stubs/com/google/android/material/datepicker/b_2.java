/*
 * Stands in for datepicker.b_2, the shipped build's CalendarConstraints: the first page d, the
 * last page e and the page to open at g, with the number of years i and of months j from the
 * first page to the last, both ends included. It does not check their order; the pager does.
 */
package com.google.android.material.datepicker;

public final class b_2 {

    public final p_2 d;
    public final p_2 e;
    public final p_2 g;
    public final int i;
    public final int j;

    public b_2(p_2 firstPage, p_2 lastPage, p_2 openAt) {
        this.d = firstPage;
        this.e = lastPage;
        this.g = openAt;
        this.i = lastPage.f - firstPage.f + 1;
        this.j = (lastPage.f - firstPage.f) * 12 + lastPage.d.get(2) - firstPage.d.get(2) + 1;
    }
}
