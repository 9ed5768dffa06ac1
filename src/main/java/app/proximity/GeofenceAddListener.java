/*
 * On task completion, asks geoClient to add the stored geoRequest with its pendingIntent. Any
 * exception is swallowed, so a failed submission leaves no trace and never reaches the caller.
 */
package app.proximity;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class GeofenceAddListener implements OnCompleteListener {
    public final GeofencingClient geoClient;
    public final GeofencingRequest geoRequest;
    public final PendingIntent pendingIntent;

    public GeofenceAddListener(GeofencingClient geoClient, GeofencingRequest geoRequest, PendingIntent pendingIntent) {
        this.geoClient = geoClient;
        this.geoRequest = geoRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void onComplete(Task task) {
        try {
            geoClient.addGeofences(geoRequest, pendingIntent);
        } catch (Exception unused) {
        }
    }
}
