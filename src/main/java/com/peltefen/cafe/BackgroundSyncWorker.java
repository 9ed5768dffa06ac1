/*
 * Background work that runs one sync and then, if proximity is enabled and fine location is
 * granted, re-registers geofences and may start the proximity service. An exception from the sync
 * or the checks returns the n_2 result; otherwise it returns o_2 with g.c.
 */
package com.peltefen.cafe;

import android.content.Context;
import android.provider.Settings;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import p0.g;
import p0.n_2;
import p0.o_2;
import p0.p_2;

import app.proximity.ProximityHelper;
import app.proximity.ProximityNotifier;
import app.proximity.ProximityProfile;
import app.proximity.BackgroundSyncKt;

public final class BackgroundSyncWorker extends Worker {

    public BackgroundSyncWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public final p_2 f() {
        try {
            Context applicationContext = this.d;
            BackgroundSyncKt.runSync(applicationContext, false);
            ProximityProfile prefs = ProximityHelper.loadSettings(applicationContext);
            // The service is started only when it is not already running and at least one of these
            // holds: background location is granted, overlay drawing is allowed, or battery
            // optimisation is ignored.
            if (prefs.enabled && ProximityHelper.hasFineLocation(applicationContext)) {
                ProximityBackgroundService.Companion.getClass();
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
            return new o_2(g.c);
        } catch (Exception unused2) {
            return new n_2();
        }
    }
}
