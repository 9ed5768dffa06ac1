/*
 * Wraps a callback target and routes each value by kind. Kind 0 goes to the service's location
 * dispatch with the target cast to CurrentLocationLambda, and every other kind goes to the
 * target's invoke method.
 */
package app.proximity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.peltefen.cafe.ProximityBackgroundService;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ValueConsumer implements OnSuccessListener {
    public final int kind;
    public final Function1 target;

    public ValueConsumer(Lambda target, int kind) {
        this.kind = kind;
        this.target = (Function1) target;
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 0:
                ProximityBackgroundService.dispatchLocation((CurrentLocationLambda) this.target, obj);
                return;
            default:
                Function1 target = this.target;
                target.invoke(obj);
                return;
        }
    }
}
