/*
 * Accessibility delegate for the number labels on a clock face. It links each label to the one
 * before it for traversal order, marks the label clickable with a click action, and turns that
 * click into a touch on the clock face.
 */
package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class c_2 extends AccessibilityDelegateCompat {

    public final ClockFaceView d;

    public c_2(ClockFaceView clockFaceView) {
        this.d = clockFaceView;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        AccessibilityNodeInfo nodeInfo = info.unwrap();
        // The tag holds the label's index in ClockFaceView.z, and it must be set, because a null
        // tag cannot be unboxed.
        int index = ((Integer) view.getTag(2131230962)).intValue();
        // Index 0 has no predecessor; label 3, for example, is read after label 2.
        if (index > 0) {
            nodeInfo.setTraversalAfter((View) this.d.z.get(index - 1));
        }
        info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0, 1, index, 1, false, view.isSelected()));
        nodeInfo.setClickable(true);
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle arguments) {
        // A click action is replayed as a touch down/up at the centre of the view.
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            long uptimeMillis = SystemClock.uptimeMillis();
            ClockFaceView clockFaceView = this.d;
            // The hit rectangle goes into the face's shared rect w in parent coordinates, so the
            // replayed events land at the label's centre on v.
            view.getHitRect(clockFaceView.w);
            float centerX = clockFaceView.w.centerX();
            float centerY = clockFaceView.w.centerY();
            clockFaceView.v.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, centerX, centerY, 0));
            clockFaceView.v.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, centerX, centerY, 0));
            return true;
        }
        // Actions other than click keep the default handling.
        return super.performAccessibilityAction(view, action, arguments);
    }
}
