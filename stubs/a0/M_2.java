/*
 * Stands in for a0.M_2, the shipped build's RecyclerView.LayoutParams: an item's width and height
 * with margins.
 */
package a0;

import android.view.ViewGroup;

public class M_2 extends ViewGroup.MarginLayoutParams {

    public M_2(int width, int height) {
        super(width, height);
    }
}
