/*
 * Stands in for a0.D, the shipped build's RecyclerView.Adapter: the base of the month pager and
 * the year grid. a is the adapter's observer list (a() tells whether any observer is registered),
 * b the stable-IDs flag. a() counts items, b gives a position's ID (-1, no ID, unless overridden),
 * c binds a holder to a position and d makes a holder.
 */
package a0;

import android.view.ViewGroup;

public abstract class D {

    public final Observers a = new Observers();
    public boolean b;

    public abstract int a();

    public long b(int position) {
        return -1L;
    }

    public abstract void c(a0_2 holder, int position);

    public abstract a0_2 d(ViewGroup viewGroup);

    /**
     * The observers watching the adapter.
     */
    public static final class Observers extends android.database.Observable<Object> {

        public final boolean a() {
            return !this.mObservers.isEmpty();
        }
    }
}
