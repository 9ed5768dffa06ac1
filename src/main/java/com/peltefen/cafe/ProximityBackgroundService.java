/*
 * Foreground service that, while proximity is enabled and fine location is granted, tracks
 * location, keeps a geofence registered, polls for content on two fixed schedules and holds a
 * streaming thread for offers. onStartCommand handles a stop action and a test-invite action; any
 * other start (re)starts all of these. Teardown happens in onDestroy and in the stop action. The
 * static isRunning flag is shared with the background worker, which reads it to decide whether to
 * start the service. When the task is removed, geofences and a periodic sync are set up so the
 * work goes on without the app's UI.
 */
package com.peltefen.cafe;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.proximity.CurrentLocationLambda;
import app.proximity.ProximityProfile;
import app.proximity.ProximityHelper;
import app.proximity.RealtimeLoop;
import app.proximity.ProximityTracker;
import app.proximity.ValueConsumer;
import app.proximity.ServiceTask;
import app.proximity.ProximityNotifier;
import app.proximity.ProximityLocationCallback;
import app.proximity.BackgroundSyncKt;

public final class ProximityBackgroundService extends Service {

    public static final String ACTION_TRIGGER_TEST = "com.peltefen.cafe.ACTION_TRIGGER_TEST";
    public static final String CHANNEL_BG_ID = "hb_proximity_bg_channel";
    public static final String CHANNEL_INVITE_ID = "hb_proximity_invite_voice_v2";
    private static final String LEGACY_CHANNEL_INVITE_ID = "hb_proximity_invite_channel";
    public static final int NOTIF_BG_ID = 1001;
    public static final int NOTIF_INVITE_ID = 2002;
    /**
     * Volatile because the worker reads it from another thread; it is true only between a
     * successful foreground start and teardown.
     */
    public static volatile boolean isRunning;
    public static volatile MediaPlayer activeVoicePlayer;
    public static final String GEOFENCE_REQ_ID = "HB_CAFE_PROXIMITY_GEOFENCE";
    public static final String ACTION_START_OR_UPDATE = "com.peltefen.cafe.ACTION_START_OR_UPDATE";
    public static final String ACTION_STOP = "com.peltefen.cafe.ACTION_STOP";
    public static final ProximityNotifier Companion = new ProximityNotifier();
    /**
     * Both clients are built in onCreate, and every method that uses them assumes that has already
     * happened.
     */
    private FusedLocationProviderClient fusedClient;
    private GeofencingClient geofencingClient;
    private LocationCallback locationCallback;
    /**
     * Non-null means polling is already scheduled; teardown clears it so a later start schedules
     * it again.
     */
    private ScheduledExecutorService pollExecutor;
    private ProximityTracker offersStream;

    public static void dispatchLocation(CurrentLocationLambda onLocation, Object value) {
        onLocation.invoke(value);
    }

    public static void expireStaleContent(ProximityBackgroundService proximityBackgroundService) {
        try {
            Context applicationContext = proximityBackgroundService.getApplicationContext();
            long nextChangeAt = BackgroundSyncKt.nextOfferChangeMs;
            // A value of zero or less means no change time is known; otherwise the refresh waits
            // until now reaches it, so with nextChangeAt 1000 and now 999 it returns.
            if (nextChangeAt <= 0 || System.currentTimeMillis() < nextChangeAt) {
                return;
            }
            BackgroundSyncKt.checkOffers(applicationContext, false);
        } catch (Exception unused) {
        }
    }

    public static void refreshContent(ProximityBackgroundService proximityBackgroundService) {
        try {
            Context applicationContext = proximityBackgroundService.getApplicationContext();
            BackgroundSyncKt.runBackgroundSync(applicationContext, false);
        } catch (Exception unused) {
        }
    }

    private void startContentPolling() {
        // This guard keeps repeated start commands on one executor.
        if (this.pollExecutor != null) {
            return;
        }
        // Two fixed-delay tasks: one after 5 s and then every 90 s, one every 20 s.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
        ServiceTask firstTask = new ServiceTask(this, 0);
        TimeUnit unit = TimeUnit.SECONDS;
        // With a fixed delay, each run waits the full period after the previous one ends, so a
        // slow task never overlaps itself.
        scheduledExecutorService.scheduleWithFixedDelay(firstTask, 5L, 90L, unit);
        scheduledExecutorService.scheduleWithFixedDelay(new ServiceTask(this, 1), 20L, 20L, unit);
        this.pollExecutor = scheduledExecutorService;
    }

    private final boolean startAsForeground() {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap bitmap = null;
        try {
            // A large icon that is missing or cannot be decoded is tolerated, and the notification
            // is built without it.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hb_app_icon);
        } catch (Exception unused) {
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_BG_ID);
        builder.setSmallIcon(R.drawable.hb_notif_icon);
        builder.setContentTitle(getString(R.string.proximity_bg_notif_title));
        builder.setContentText(getString(R.string.proximity_bg_notif_text));
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setContentIntent(activity);
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        Notification notification = builder.build();
        try {
            // From API 29 the start names the location service type, and earlier versions call
            // startForeground with NOTIF_BG_ID alone; any exception makes the method return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_BG_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_BG_ID, notification);
            }
            return true;
        } catch (Exception unused2) {
            return false;
        }
    }

    @SuppressLint({"MissingPermission"})
    private final void startLocationAndGeofence(ProximityProfile settings) {
        // The old callback and geofence are removed first, so repeated starts never stack location
        // listeners.
        stopTracking();
        // 0 is PERMISSION_GRANTED; without fine location nothing restarts, and tracking stays off
        // after the stopTracking above.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            ProximityNotifier.registerGeofences(this);
            // One-shot current location request.
            try {
                CurrentLocationRequest currentLocationRequest = new CurrentLocationRequest.Builder()
                        .setMaxUpdateAgeMillis(10000L).setPriority(Priority.PRIORITY_HIGH_ACCURACY).build();
                // The result is delivered on the main thread to the ValueConsumer, which passes it
                // to a CurrentLocationLambda bound to this service.
                CurrentLocationLambda onLocation = new CurrentLocationLambda(this);
                ValueConsumer listener = new ValueConsumer(onLocation, 0);
                this.fusedClient.getCurrentLocation(currentLocationRequest, null)
                        .addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
            } catch (Exception unused) {
            }
            // Continuous updates: 15 s interval, 8 s minimum interval, 5 m minimum distance.
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 15000L)
                    .setMinUpdateIntervalMillis(8000L).setMinUpdateDistanceMeters(5.0F)
                    .setWaitForAccurateLocation(true).build();
            ProximityLocationCallback proximityLocationCallback = new ProximityLocationCallback(this);
            // The callback is stored before registration, so stopTracking can remove it even if
            // registration throws.
            this.locationCallback = proximityLocationCallback;
            try {
                // Updates are delivered on the main looper, so the callback runs on the main
                // thread.
                Looper mainLooper = Looper.getMainLooper();
                this.fusedClient.requestLocationUpdates(request, proximityLocationCallback, mainLooper);
            } catch (Exception unused2) {
            }
        }
    }

    private final void startOffersStream() {
        if (this.offersStream != null) {
            return;
        }
        ProximityTracker proximitySseManager = new ProximityTracker(this);
        // The started flag, checked under the tracker's lock, stops a second thread from being
        // created; the thread is a daemon so it does not block process exit.
        synchronized (proximitySseManager) {
            if (!proximitySseManager.started) {
                proximitySseManager.started = true;
                Thread thread = new Thread(new RealtimeLoop(proximitySseManager, 0), "hb-offers-stream");
                thread.setDaemon(true);
                thread.start();
                proximitySseManager.thread = thread;
            }
        }
        this.offersStream = proximitySseManager;
    }

    private final void stopTracking() {
        // Removal is asynchronous and keyed by the callback; the result task is not awaited, and
        // errors are ignored.
        LocationCallback callback = this.locationCallback;
        if (callback != null) {
            try {
                this.fusedClient.removeLocationUpdates(callback);
            } catch (Exception unused) {
            }
        }
        // The field is cleared even if removal failed, so the old callback is never removed twice.
        this.locationCallback = null;
        try {
            // Only the geofence with GEOFENCE_REQ_ID is removed, passed as a one-element list.
            List<String> requestIds = Collections.singletonList(GEOFENCE_REQ_ID);
            this.geofencingClient.removeGeofences(requestIds);
        } catch (Exception unused2) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, and null tells clients there is no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fused location and geofencing get separate client instances of the same location API.
        this.fusedClient = LocationServices.getFusedLocationProviderClient(this);
        this.geofencingClient = LocationServices.getGeofencingClient(this);
        // The channels must exist before startAsForeground posts its notification on
        // CHANNEL_BG_ID.
        ProximityNotifier.createNotificationChannels(this);
    }

    @Override
    public void onDestroy() {
        stopTracking();
        ScheduledExecutorService scheduledExecutorService = this.pollExecutor;
        if (scheduledExecutorService != null) {
            // shutdownNow also interrupts poll tasks that are running.
            scheduledExecutorService.shutdownNow();
        }
        this.pollExecutor = null;
        ProximityTracker proximitySseManager = this.offersStream;
        if (proximitySseManager != null) {
            proximitySseManager.stop();
        }
        this.offersStream = null;
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system sends when it recreates a sticky service, falls through
        // to the tracking start.
        String action = intent != null ? intent.getAction() : null;
        // Stop and test actions are handled here; anything else (re)starts tracking.
        if (action != null) {
            int iHashCode = action.hashCode();
            // The hash is checked first and equals confirms it; an action whose hash matches but
            // whose text differs falls through to the tracking start.
            if (iHashCode != -1566395980) {
                if (iHashCode == 35140235 && action.equals(ACTION_TRIGGER_TEST)) {
                    String title = intent.getStringExtra("title");
                    String body = intent.getStringExtra("body");
                    String hook = intent.getStringExtra("hook");
                    Companion.showInviteNotification(this, 110, true, title, body, hook);
                    // A test invite sent while tracking is off stops the service again right after
                    // the notification.
                    if (!isRunning) {
                        stopSelf();
                    }
                    // 2 is START_NOT_STICKY, so the system does not recreate the service for this
                    // command.
                    return 2;
                }
            } else if (action.equals(ACTION_STOP)) {
                stopTracking();
                ProximityTracker offersStream = this.offersStream;
                if (offersStream != null) {
                    offersStream.stop();
                }
                this.offersStream = null;
                // The opt-out is stored as optedIn=false, and the start path sets it again through
                // setOptedIn.
                getSharedPreferences("hb_proximity_native_prefs", MODE_PRIVATE).edit().putBoolean("optedIn", false).apply();
                isRunning = false;
                // 1 also removes the foreground notification.
                stopForeground(1);
                stopSelf();
                return 2;
            }
        }
        ProximityProfile settings = ProximityHelper.loadSettings(this);
        // Disabled settings or missing fine location stop the service before it ever enters the
        // foreground.
        if (!settings.enabled || !ProximityHelper.hasFineLocation(this)) {
            isRunning = false;
            stopSelf();
            return 2;
        }
        // If the foreground start fails, geofences are still registered, so proximity alerts can
        // work without the running service.
        if (!startAsForeground()) {
            isRunning = false;
            ProximityNotifier.registerGeofences(this);
            stopSelf();
            return 2;
        }
        // The flag is set before the three start steps, so the worker will not try to start the
        // service again meanwhile.
        isRunning = true;
        ProximityHelper.setOptedIn(this);
        startLocationAndGeofence(settings);
        startContentPolling();
        startOffersStream();
        // 1 is START_STICKY, so the system may recreate the service and call here with a null
        // intent.
        return 1;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // When the task is removed, geofences are registered and a periodic sync is scheduled;
        // failures are ignored so the base call still runs.
        try {
            Context applicationContext = getApplicationContext();
            ProximityNotifier.registerGeofences(applicationContext);
            BackgroundSyncKt.schedulePeriodicSync(applicationContext);
        } catch (Exception unused) {
        }
        super.onTaskRemoved(intent);
    }
}
