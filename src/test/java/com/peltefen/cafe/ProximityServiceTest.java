/*
 * Drives ProximityBackgroundService through Robolectric's ServiceController: a normal start, a
 * repeat start, a stop, the test-trigger action, task removal, and starts refused for missing fine
 * location or a disabled setting. start() builds a new controller on each call and keeps it in the
 * field so tearDown can destroy the last one. The private fields pollExecutor and offersStream are
 * read by reflection to prove that a repeat start reuses them and that stop and destroy release
 * them.
 */
package com.peltefen.cafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.proximity.ProximityTracker;

import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ProximityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("hb_proximity_native_prefs", 0);
    private ServiceController<ProximityBackgroundService> service;

    private ProximityBackgroundService start(String action) {
        return start(new Intent(app, ProximityBackgroundService.class).setAction(action));
    }

    private ProximityBackgroundService start(Intent intent) {
        // Flags 0 and start id 1; later commands on the same controller use higher ids.
        service = Robolectric.buildService(ProximityBackgroundService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void startRunsInForegroundWithPollingAndStreamThenStopTearsDown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ProximityBackgroundService s = start(ProximityBackgroundService.ACTION_START_OR_UPDATE);
        ShadowService shadow = shadowOf(s);
        Notification n = shadow.getLastForegroundNotification();
        // 1001 is the foreground notification, separate from the invite's 2002.
        assertEquals(1001, shadow.getLastForegroundNotificationId());
        assertEquals("hb_proximity_bg_channel", n.getChannelId());
        assertEquals("Cafe proximity is on|Watching for the cafe nearby", n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.hb_notif_icon, n.getSmallIcon().getResId());
        // A start both sets the static running flag and stores the opt-in preference.
        assertTrue(ProximityBackgroundService.isRunning && prefs.getBoolean("optedIn", false));
        ExecutorService polling = getField(s, "pollExecutor");
        ProximityTracker stream = getField(s, "offersStream");
        assertTrue(stream.started && stream.thread.isAlive());

        // A second start on the same service must keep the same executor and stream, not create
        // copies.
        service.startCommand(0, 2);
        assertSame(polling, getField(s, "pollExecutor"));
        assertSame(stream, getField(s, "offersStream"));

        // withIntent swaps the controller's intent, so the same service instance receives the
        // stop.
        service.withIntent(new Intent(ProximityBackgroundService.ACTION_STOP)).startCommand(0, 3);
        assertFalse(ProximityBackgroundService.isRunning || prefs.getBoolean("optedIn", true));
        assertTrue(shadow.isForegroundStopped() && shadow.isStoppedBySelf());
        // Stop drops the stream, but the polling executor is only shut down when the service is
        // destroyed.
        assertNull(getField(s, "offersStream"));
        service.destroy();
        assertTrue(polling.isShutdown());
    }

    @Test
    public void testActionPostsCustomTextsEvenWhenOffAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the feature switched off, the test trigger must still post.
        prefs.edit().putBoolean("enabled", false).commit();
        ProximityBackgroundService s = start(new Intent(app, ProximityBackgroundService.class)
                .setAction(ProximityBackgroundService.ACTION_TRIGGER_TEST).putExtra("title", "T").putExtra("body", "B").putExtra("hook", "H"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2002);
        assertEquals("T|B|B\nH", ProximityInviteTest.texts(n));
        // With no location given, the test invite carries a distance of 110.
        assertEquals(110, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("extra_dist_meters", 0));
        // The test invite leaves lastTriggeredMs unset, so it starts no cooldown.
        assertEquals(0, prefs.getLong("lastTriggeredMs", 0));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void taskRemovedRegistersTheGeofenceAndSchedulesThePeriodicSync() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service schedules work on task removal, so a test WorkManager must exist first; its
        // database is closed at the end.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        service = Robolectric.buildService(ProximityBackgroundService.class).create();
        service.get().onTaskRemoved(new Intent());
        // FLAG_NO_CREATE returns null unless a matching broadcast PendingIntent with request code
        // 303 already exists, so non-null means the geofence intent was registered.
        assertNotNull(PendingIntent.getBroadcast(app, 303, new Intent(app, ProximityGeofenceReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // Exactly one unique work entry, so the periodic sync was enqueued once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("hb_bg_content_sync").get().size());
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void startWithoutFineLocationOrWhenDisabledStops() {
        // The first pass has no fine location; the second grants it but turns the setting off.
        // Both must stop without going to the foreground.
        for (int i = 0; i < 2; i++) {
            // The cast picks the String overload, giving an intent with a null action.
            ProximityBackgroundService s = start((String) null);
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertNull(shadowOf(s).getLastForegroundNotification());
            assertFalse(ProximityBackgroundService.isRunning);
            service.destroy();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            prefs.edit().putBoolean("enabled", false).commit();
        }
    }
}
