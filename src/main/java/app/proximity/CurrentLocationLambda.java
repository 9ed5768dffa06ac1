/*
 * The current-location result handler that the proximity service hands to Play services through
 * ValueConsumer: a location that is not null goes to the service's companion notifier, which
 * checks the distance to the cafe; a null result (no fix) is ignored.
 */
package app.proximity;

import android.location.Location;

import com.peltefen.cafe.ProximityBackgroundService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CurrentLocationLambda extends Lambda implements Function1 {
    public final ProximityBackgroundService service;

    public CurrentLocationLambda(ProximityBackgroundService service) {
        super(1);
        this.service = service;
    }

    @Override
    public final Object invoke(Object location) {
        if (location != null) {
            ProximityBackgroundService.Companion.onLocationUpdate(this.service, (Location) location);
        }
        return Unit.INSTANCE;
    }
}
