/*
 * Stands in for J.j_2, the shipped build's AccessibilityNodeInfoCompat: a wrapper round the
 * platform node info a. h sets the node's collection item info (a platform CollectionItemInfo,
 * as J.i_2.a makes it) and b adds an action.
 */
package J;

import android.view.accessibility.AccessibilityNodeInfo;

public final class j_2 {

    public final AccessibilityNodeInfo a;

    public j_2(AccessibilityNodeInfo info) {
        this.a = info;
    }

    public final void h(Object collectionItemInfo) {
        this.a.setCollectionItemInfo((AccessibilityNodeInfo.CollectionItemInfo) collectionItemInfo);
    }

    public final void b(e_2 action) {
        this.a.addAction(action.a);
    }
}
