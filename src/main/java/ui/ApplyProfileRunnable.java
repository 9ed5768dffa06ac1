/*
 * Applies a proximity profile the page has just synced through WebAppBridge, on the UI thread.
 * Enabled with fine location, the proximity service starts (or takes the new settings) and the
 * periodic sync is scheduled; disabled, the service is told to stop. A changed customer phone
 * schedules an immediate sync so that customer notifications for it come at once. The page is
 * then told the new state.
 */
package ui;

import android.content.Intent;

import app.proximity.BackgroundSyncKt;
import app.proximity.ProximityHelper;
import app.proximity.ProximityNotifier;
import app.proximity.ProximityProfile;

import com.peltefen.cafe.MainActivity;
import com.peltefen.cafe.ProximityBackgroundService;

public final class ApplyProfileRunnable implements Runnable {
    public final boolean phoneChanged;
    public final MainActivity activity;
    public final ProximityProfile profile;

    public ApplyProfileRunnable(boolean phoneChanged, MainActivity activity, ProximityProfile profile) {
        this.phoneChanged = phoneChanged;
        this.activity = activity;
        this.profile = profile;
    }

    @Override
    public final void run() {
        if (profile.enabled) {
            if (ProximityHelper.hasFineLocation(activity)) {
                ProximityNotifier.startProximityService(activity);
                BackgroundSyncKt.schedulePeriodicSync(activity);
            }
        } else {
            Intent intent = new Intent(activity, ProximityBackgroundService.class);
            intent.setAction(ProximityBackgroundService.ACTION_STOP);
            // A refused start is ignored so the page is still told below.
            try {
                activity.startService(intent);
            } catch (Exception ignored) {
            }
        }
        if (phoneChanged) {
            BackgroundSyncKt.scheduleImmediateSync(activity);
        }
        activity.notifyWebPermissionsUpdated();
    }
}
