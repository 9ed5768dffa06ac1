/*
 * Tests BackgroundSyncWorker run directly through TestWorkerBuilder, and the two scheduling
 * helpers against WorkManager's test instance. A run syncs, registers the geofence PendingIntent
 * and starts the proximity service; an exception turns into Result.failure(). Scheduling uses two
 * unique work names, both requiring a connected network: the immediate work is replaced on each
 * call, while the periodic work is kept.
 */
package app.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.peltefen.cafe.BackgroundSyncWorker;
import com.peltefen.cafe.ProximityBackgroundService;
import com.peltefen.cafe.ProximityGeofenceReceiver;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BackgroundSyncWorkerTest extends BackgroundSyncBaseTest {

    private ListenableWorker.Result runWorker() {
        // doWork() is called directly on the test thread, so the whole run finishes before the
        // asserts.
        return TestWorkerBuilder.from(app, BackgroundSyncWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    @Test
    public void worker_syncsThenRegistersGeofenceAndStartsService() throws Exception {
        grantLocation();

        assertEquals(ListenableWorker.Result.success(), runWorker());

        // Nothing is served, so the config fetch gets a 404, yet the run still succeeds.
        assertTrue(server.log().contains("GET /proximityConfig.json 404"));
        assertTrue(prefs("hb_bg_notif_prefs").getLong("lastSyncMs", 0L) >= now);
        Intent geofence = new Intent(app, ProximityGeofenceReceiver.class);
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
        // exists, so a non-null result shows that the worker registered request code 303 for the
        // geofence receiver.
        assertNotNull(PendingIntent.getBroadcast(app, 303, geofence,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProximityBackgroundService.ACTION_START_OR_UPDATE, started.getAction());
        // The service is started exactly once.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void worker_failsOnException() {
        // A setting of the wrong type makes loading the profile throw.
        prefs("hb_proximity_native_prefs").edit().putString("enabled", "yes").commit();
        assertEquals(ListenableWorker.Result.failure(), runWorker());
    }

    @Test
    public void scheduling_enqueuesUniqueWorkWithNetworkConstraint() throws Exception {
        // Installs the test WorkManager; this must happen before getInstance and before anything
        // is scheduled.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        BackgroundSyncKt.scheduleImmediateSync(app);
        BackgroundSyncKt.schedulePeriodicSync(app);
        WorkManager wm = WorkManager.getInstance(app);

        List<WorkInfo> once = wm.getWorkInfosForUniqueWork("hb_bg_immediate_sync").get();
        List<WorkInfo> periodic = wm.getWorkInfosForUniqueWork("hb_bg_content_sync").get();
        assertEquals(1, once.size());
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, once.get(0).getState());
        assertEquals(NetworkType.CONNECTED, once.get(0).getConstraints().getRequiredNetworkType());
        assertEquals(NetworkType.CONNECTED, periodic.get(0).getConstraints().getRequiredNetworkType());
        // Fifteen minutes is the shortest repeat interval WorkManager allows for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // Immediate sync replaces the pending one; the periodic one is kept.
        BackgroundSyncKt.scheduleImmediateSync(app);
        BackgroundSyncKt.schedulePeriodicSync(app);
        List<WorkInfo> onceAgain = wm.getWorkInfosForUniqueWork("hb_bg_immediate_sync").get();
        assertEquals(1, onceAgain.size());
        // A new id means the pending immediate work was replaced, not kept.
        assertNotEquals(once.get(0).getId(), onceAgain.get(0).getId());
        // An identical WorkInfo list means the periodic work was left as it was.
        assertEquals(periodic, wm.getWorkInfosForUniqueWork("hb_bg_content_sync").get());
    }
}
