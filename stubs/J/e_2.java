/*
 * Stands in for J.e_2, the shipped build's AccessibilityActionCompat: a wrapper round the platform
 * action a. e is the click action.
 */
package J;

import android.view.accessibility.AccessibilityNodeInfo;

public final class e_2 {

    public static final e_2 e = new e_2(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);

    public final AccessibilityNodeInfo.AccessibilityAction a;

    private e_2(AccessibilityNodeInfo.AccessibilityAction action) {
        this.a = action;
    }
}
