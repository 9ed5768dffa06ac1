/*
 * Forwards location updates to the service's companion notifier, always passing just one location
 * per batch.
 */
package app.proximity;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.peltefen.cafe.ProximityBackgroundService;

import java.util.List;

public final class ProximityLocationCallback extends LocationCallback {
    public final ProximityBackgroundService service;

    public ProximityLocationCallback(ProximityBackgroundService proximityBackgroundService) {
        this.service = proximityBackgroundService;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        Object lastLocation;
        final List list = locationResult.getLocations();
        // The batch lists locations oldest first, so the last entry is the newest. With three
        // entries, index 2 is used. An empty batch yields null and nothing is forwarded.
        final int size = list.size();
        if (size == 0) {
            lastLocation = null;
        } else {
            lastLocation = list.get(size - 1);
        }
        final Location location = (Location) lastLocation;
        if (location == null) {
            return;
        }
        final ProximityNotifier proximityNotifier = ProximityBackgroundService.Companion;
        final ProximityBackgroundService proximityBackgroundService = this.service;
        proximityNotifier.onLocationUpdate(proximityBackgroundService, location);
    }
}
