/*
 * On task completion, builds a call carrying the stored geoRequest and pendingIntent and submits
 * it through geoClient's c method. Any exception is swallowed, so a failed submission leaves no
 * trace and never reaches the caller.
 */
package app.proximity;

import android.app.PendingIntent;

public final class GeofenceAddListener implements X0.b_2 {
    public final U0.d_2 geoClient;
    public final U0.f geoRequest;
    public final PendingIntent pendingIntent;

    public GeofenceAddListener(S0.b_2 geoClient, U0.f geoRequest, PendingIntent pendingIntent) {
        this.geoClient = geoClient;
        this.geoRequest = geoRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void i(X0.g task) {
        try {
            G0.g api = (S0.b_2) geoClient;
            H0.m_2 builder = H0.m_2.b();
            builder.e = new y0.r_2(geoRequest, 3, pendingIntent);
            builder.d = 2424;
            api.c(1, builder.a());
        } catch (Exception unused) {
        }
    }
}
