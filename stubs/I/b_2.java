/*
 * Stands in for I.b_2, the shipped build's AccessibilityDelegateCompat. a is the platform's default
 * delegate; d fills a view's node info and g performs an accessibility action, both through a
 * unless a subclass overrides them.
 */
package I;

import android.os.Bundle;
import android.view.View;

import J.j_2;

public class b_2 {

    public final View.AccessibilityDelegate a = new View.AccessibilityDelegate();

    public void d(View view, j_2 info) {
        this.a.onInitializeAccessibilityNodeInfo(view, info.a);
    }

    public boolean g(View view, int action, Bundle arguments) {
        return this.a.performAccessibilityAction(view, action, arguments);
    }
}
