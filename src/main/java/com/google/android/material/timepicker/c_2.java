/*
 * Accessibility delegate for the number labels on a clock face. It links each label to the one
 * before it for traversal order, marks the label clickable with a click action, and turns that
 * click into a touch on the clock face.
 */
package com.google.android.material.timepicker;

import J.j_2;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class c_2 extends I.b_2 {

    public final ClockFaceView d;

    public c_2(ClockFaceView clockFaceView) {
        this.d = clockFaceView;
    }

    @Override
    public final void d(View view, j_2 info) {
        View.AccessibilityDelegate delegate = this.a;
        AccessibilityNodeInfo nodeInfo = info.a;
        delegate.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        // The tag holds the label's index in ClockFaceView.z, and it must be set, because a null
        // tag cannot be unboxed.
        int index = ((Integer) view.getTag(2131230962)).intValue();
        // Index 0 has no predecessor; label 3, for example, is read after label 2.
        if (index > 0) {
            nodeInfo.setTraversalAfter((View) this.d.z.get(index - 1));
        }
        info.h(J.i_2.a(view.isSelected(), 0, 1, index, 1));
        nodeInfo.setClickable(true);
        info.b(J.e_2.e);
    }

    @Override
    public final boolean g(View view, int i, Bundle bundle) {
        // A click action is replayed as a touch down/up at the centre of the view.
        if (i == 16) {
            long uptimeMillis = SystemClock.uptimeMillis();
            ClockFaceView clockFaceView = this.d;
            // The hit rectangle goes into the face's shared rect w in parent coordinates, so the
            // replayed events land at the label's centre on v.
            view.getHitRect(clockFaceView.w);
            float centerX = clockFaceView.w.centerX();
            float centerY = clockFaceView.w.centerY();
            clockFaceView.v.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, centerX, centerY, 0));
            clockFaceView.v.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 1, centerX, centerY, 0));
            return true;
        }
        // Actions other than click keep the default handling.
        return super.g(view, i, bundle);
    }
}
