/*
 * Wraps a callback target and routes each value by kind. Kind 0 goes to the service's location
 * dispatch with the target cast to U1.o_2, and every other kind goes to the target's i method.
 */
package app.proximity;

import com.peltefen.cafe.ProximityBackgroundService;

public final class ValueConsumer {
    public final int kind;
    public final M1.l_2 target;

    public ValueConsumer(N1.j_2 target, int kind) {
        this.kind = kind;
        this.target = (M1.l_2) target;
    }

    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ProximityBackgroundService.dispatchLocation((U1.o_2) this.target, obj);
                return;
            default:
                M1.l_2 target = this.target;
                target.i(obj);
                return;
        }
    }
}
