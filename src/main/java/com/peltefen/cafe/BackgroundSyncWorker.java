/*
 * Background work that runs one sync and then, if proximity is enabled and fine location is
 * granted, re-registers geofences and may start the proximity service. An exception from the sync
 * or the checks returns the failure result; otherwise it returns success.
 */
package com.peltefen.cafe;

import android.content.Context;
import android.provider.Settings;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.proximity.ProximityHelper;
import app.proximity.ProximityNotifier;
import app.proximity.ProximityProfile;
import app.proximity.BackgroundSyncKt;

public final class BackgroundSyncWorker extends Worker {

    public BackgroundSyncWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public final Result doWork() {
        try {
            Context applicationContext = getApplicationContext();
            BackgroundSyncKt.runBackgroundSync(applicationContext, false);
            ProximityProfile prefs = ProximityHelper.loadSettings(applicationContext);
            // The service is started only when it is not already running and at least one of these
            // holds: background location is granted, overlay drawing is allowed, or battery
            // optimisation is ignored.
            if (prefs.enabled && ProximityHelper.hasFineLocation(applicationContext)) {
                ProximityNotifier.registerGeofences(applicationContext);
                if (!ProximityBackgroundService.isRunning && (ProximityHelper.hasBackgroundLocation(applicationContext) || Settings.canDrawOverlays(applicationContext) || ProximityHelper.isBatteryOptimizationIgnored(applicationContext))) {
                    // A failed service start is swallowed, so the sync still reports its normal
                    // result.
                    try {
                        ProximityNotifier.startProximityService(applicationContext);
                    } catch (Exception unused) {
                    }
                }
            }
            return Result.success();
        } catch (Exception unused2) {
            return Result.failure();
        }
    }
}
