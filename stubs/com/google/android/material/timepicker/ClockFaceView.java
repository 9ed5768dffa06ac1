/*
 * Stands in for timepicker.ClockFaceView, the clock face, for what its label delegate uses: the
 * number labels z in order, the shared rectangle w and the clock hand v, the view that takes
 * touches.
 */
package com.google.android.material.timepicker;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

public final class ClockFaceView {

    public final ArrayList z = new ArrayList();
    public final Rect w = new Rect();
    public final View v;

    public ClockFaceView(View clockHand) {
        this.v = clockHand;
    }
}
