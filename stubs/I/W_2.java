/*
 * Stands in for I.W_2, the shipped build's ViewCompat. a is its per-view map (views to their
 * property animators), which the radial group reads before touching a view.
 */
package I;

import java.util.WeakHashMap;

public final class W_2 {

    public static final WeakHashMap a = new WeakHashMap();

    private W_2() {
    }
}
