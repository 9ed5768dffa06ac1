/*
 * Stands in for C0.a_2, the shipped build's shared Runnable whose int picks the job and whose
 * Object is what the job works on. Job 8 is the radial group's re-layout: it asks the group (a
 * View) for a new layout pass.
 */
package C0;

import android.view.View;

public final class a_2 implements Runnable {

    public final int a;
    public final Object b;

    public a_2(int job, Object target) {
        this.a = job;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 8:
                ((View) this.b).requestLayout();
                return;
            default:
                throw new IllegalStateException("No job " + this.a);
        }
    }
}
