/*
 * Stands in for datepicker.y_2, the shipped build's year grid holder: one year's text view t.
 */
package com.google.android.material.datepicker;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class y_2 extends RecyclerView.ViewHolder {

    public final TextView t;

    public y_2(TextView textView) {
        super(textView);
        this.t = textView;
    }
}
