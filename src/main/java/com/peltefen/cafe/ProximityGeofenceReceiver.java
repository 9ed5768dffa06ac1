/*
 * Receives the cafe geofence events that Play services sends through the PendingIntent
 * ProximityNotifier.registerGeofences registers. An enter or dwell event hands its triggering
 * location to the notifier, which measures the distance and checks the cooldown itself; error
 * events, exits and intents that are no geofencing event are ignored.
 */
package com.peltefen.cafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public final class ProximityGeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent without geofencing extras.
        if (event == null || event.hasError()) {
            return;
        }
        int transition = event.getGeofenceTransition();
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            return;
        }
        Location location = event.getTriggeringLocation();
        if (location != null) {
            ProximityBackgroundService.Companion.onLocationUpdate(context, location);
        }
    }
}
