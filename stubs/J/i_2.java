/*
 * Stands in for J.i_2, the shipped build's CollectionItemInfoCompat. a makes a non-heading item's
 * info from (selected, row index, row span, column index, column span).
 */
package J;

import android.view.accessibility.AccessibilityNodeInfo;

public final class i_2 {

    private i_2() {
    }

    public static AccessibilityNodeInfo.CollectionItemInfo a(boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, rowSpan, columnIndex, columnSpan, false, selected);
    }
}
