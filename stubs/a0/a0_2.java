/*
 * Stands in for a0.a0_2, the shipped build's RecyclerView.ViewHolder: a holder for one item view.
 */
package a0;

import android.view.View;

public class a0_2 {

    public final View a;

    public a0_2(View itemView) {
        this.a = itemView;
    }
}
