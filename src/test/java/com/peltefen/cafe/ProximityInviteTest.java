/*
 * Checks the cafe invite under Robolectric, from the location inputs to what the user sees.
 * Location updates, current-location results and geofence broadcasts reach the service's notifier,
 * which posts notification 2002, may play a voice clip, and opens either a floating overlay or a
 * lock-screen activity; their buttons start MainActivity on a given web view. setUp moves the
 * clock with ProximityHelperTest.atHour(8), which the morning greeting below depends on, and
 * stores English, a customer name and a bonus hook. tearDown stops any voice player and restores
 * the zone, because the active player and the default zone are static and would leak into the next
 * test.
 */
package com.peltefen.cafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.proximity.CreativeInvitePayload;
import app.proximity.CurrentLocationLambda;
import app.proximity.InviteOverlayHelper;
import app.proximity.ProximityHelperTest;
import app.proximity.ProximityLocationCallback;
import app.proximity.ProximityNotifier;
import app.proximity.ValueConsumer;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ProximityInviteTest {
    /**
     * The service's companion object, used through the ProximityNotifier interface, so invites can
     * be shown without a running service.
     */
    private static final ProximityNotifier NOTIFIER = ProximityBackgroundService.Companion;
    /**
     * The order matters: card() joins the texts in this order, and the activity test clicks CARD[6
     * + i] to reach the order, book and later buttons in turn.
     */
    private static final int[] CARD = {R.id.invite_title, R.id.invite_body, R.id.invite_hook, R.id.invite_radar, R.id.invite_vip,
            R.id.invite_dist, R.id.invite_order, R.id.invite_book, R.id.invite_later};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("hb_proximity_native_prefs", 0);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager posted = shadowOf(manager);
    /**
     * Captured when the test instance is created, before setUp changes the zone, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        ProximityHelperTest.atHour(8);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // These values show up in the asserted texts: "Sami" in the greeting and vip line, "Free
        // cookie" after the big text.
        prefs.edit().putString("lang", "en").putString("customerName", "Sami").putString("bonusHook", "Free cookie").commit();
    }

    @After
    public void tearDown() {
        NOTIFIER.stopVoicePlayer();
        TimeZone.setDefault(zone);
    }

    /**
     * Longitude is fixed at the geofence centre's, so only latitude sets the distance: about 111 m
     * per 0.001 degree, so 36.8100 is about 389 m from 36.8065.
     */
    static Location at(double lat) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(10.1815);
        return location;
    }

    /** Title, text and big text of a notification. */
    static String texts(Notification n) {
        // extras.get is joined as is, so a missing extra shows as "null" and still compares.
        return n.extras.get(Notification.EXTRA_TITLE) + "|" + n.extras.get(Notification.EXTRA_TEXT) + "|" + n.extras.get(Notification.EXTRA_BIG_TEXT);
    }

    private static Intent saved(Notification n, int action) {
        // A negative action picks the tap intent, otherwise that action button; getSavedIntent
        // returns the Intent the PendingIntent wraps.
        return shadowOf(action < 0 ? n.contentIntent : n.actions[action].actionIntent).getSavedIntent();
    }

    @Test
    public void insideRadiusPostsHabitAwareInviteOutsideOrInCooldownNothing() {
        // Locations come in as Play services hands them to the service: updates and the current location.
        ProximityBackgroundService service = Robolectric.buildService(ProximityBackgroundService.class).create().get();
        // Wrapping the service in these callback types feeds it fixes the way Play services would,
        // without a real location client.
        LocationCallback updates = new ProximityLocationCallback(service);
        ValueConsumer current = new ValueConsumer(new CurrentLocationLambda(service), 0);
        // The first fix, at 111 m, is inside, but the newest one decides and it is outside.
        updates.onLocationResult(LocationResult.create(Arrays.asList(at(36.8075), at(36.8100)))); // newest 389 m, radius 300
        current.onSuccess(null); // no fix
        // The sum is zero only if nothing was posted and no cooldown stamp was written.
        assertEquals(0, posted.size() + prefs.getLong("lastTriggeredMs", 0));
        // Two morning orders of p1 make Latte the usual morning order in the title and body.
        prefs.edit().putString("habitJson", "{'periodOrders':{'morning':2},'periods':{'morning':[{'id':'p1','n':'Latte'}]}}").commit();
        // The offer price for p1 adds the special-offer sentence; 4.5 is shown with three decimals
        // as 4.500 TND.
        app.getSharedPreferences("hb_bg_notif_prefs", 0).edit().putString("offerPrices", "{'p1':4.5}").commit();
        current.onSuccess(at(36.8075)); // 111 m from the cafe

        Notification n = posted.getNotification(2002);
        assertEquals("hb_proximity_invite_voice_v2", n.getChannelId());
        String body = "Good morning, Sami! You're 111m from HALF BILLION — Latte, your usual morning order, ready to be made fresh"
                + " for you ✨ 🔥 And it's on special offer right now at 4.500 TND!";
        // The big text is the body, then a newline, then the bonus hook.
        assertEquals("☕ Your usual morning Latte is waiting — HALF BILLION|" + body + "|" + body + "\nFree cookie", texts(n));
        assertEquals(2, n.actions.length);
        // One assertion covers the first button's label, the web view each action opens, and the
        // distance carried by the tap intent.
        assertEquals("Browse Menu & Order ☕|customer-setup|book-table|111", n.actions[0].title + "|" + saved(n, 0).getStringExtra("extra_open_view")
                + "|" + saved(n, 1).getStringExtra("extra_open_view") + "|" + saved(n, -1).getIntExtra("extra_dist_meters", -1));
        assertEquals(ProximityInviteOverlayActivity.class.getName(), saved(n, -1).getComponent().getClassName());
        // A real invite stamps lastTriggeredMs, which starts the cooldown the next step relies on.
        assertTrue(prefs.getLong("lastTriggeredMs", 0) > 0);

        manager.cancelAll();
        List<Location> inside = Arrays.asList(at(36.8100), at(36.8065));
        updates.onLocationResult(LocationResult.create(inside));
        // The newest fix is at the cafe itself, but the stamp from the first invite holds it back;
        // removing the stamp lets the same fixes post again.
        assertEquals(0, posted.size()); // cooldown
        prefs.edit().remove("lastTriggeredMs").commit();
        updates.onLocationResult(LocationResult.create(inside));
        assertNotNull(posted.getNotification(2002));
    }

    @Test
    public void silentChannelFallsBackToSoundThatIsReleased() {
        // Every clip reports a 100 ms duration and no preparation delay, so it can finish within
        // the one-second idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // With notifications disabled, the test expects the notifier to play the sound itself
        // through a MediaPlayer.
        posted.setNotificationsEnabled(false);
        // A zero cooldown keeps the repeated real invites below from being held back by the first.
        prefs.edit().putInt("cooldownHours", 0).commit();

        NOTIFIER.showInviteNotification(app, 120, false, null, null, null);
        MediaPlayer player = ProximityBackgroundService.activeVoicePlayer;
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Running the main looper for a second lets the clip complete; completion must release the
        // player and clear the static reference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(ProximityBackgroundService.activeVoicePlayer);

        // A muted ringer silences real invites; a test invite still plays.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NOTIFIER.showInviteNotification(app, 120, false, null, null, null);
        // The silent ringer blocks the real invite (test flag false), while the test invite (flag
        // true) still creates a player, which stopVoicePlayer then releases.
        assertNull(ProximityBackgroundService.activeVoicePlayer);
        NOTIFIER.showInviteNotification(app, 120, true, null, null, null);
        player = ProximityBackgroundService.activeVoicePlayer;
        NOTIFIER.stopVoicePlayer();
        assertEquals(State.END, shadowOf(player).getState());
    }

    /** The intent Play services sends (extras as GeofencingEvent.fromIntent reads them). */
    private void geofenceEvent(int transition, int errorCode) {
        // Same request id and 300 m circle as the cafe fence; it is parceled because the event
        // reads the geofence list as marshalled byte arrays.
        Geofence geofence = new Geofence.Builder().setRequestId("HB_CAFE_PROXIMITY_GEOFENCE").setCircularRegion(36.8065, 10.1815, 300f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        // An error code of -1 means no error; any other value marks the event as failed, so that
        // broadcast must post nothing.
        new ProximityGeofenceReceiver().onReceive(app, new Intent().putExtra("gms_error_code", errorCode)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at(36.8070)));
    }

    @Test
    public void geofenceEnterOrDwellHandsLocationToNotifier() {
        // EXIT is ignored and the errored ENTER is ignored, so only the DWELL that follows posts.
        geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, -1);
        geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, 1000);
        assertEquals(0, posted.size());
        geofenceEvent(Geofence.GEOFENCE_TRANSITION_DWELL, -1);
        assertNotNull(posted.getNotification(2002));
        manager.cancelAll();
        prefs.edit().remove("lastTriggeredMs").commit();
        // Once the cooldown stamp is cleared, a clean ENTER also posts.
        geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, -1);
        assertNotNull(posted.getNotification(2002));
    }

    private List<View> overlays() {
        // Idle the main looper first so any pending window adds or removes have run before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** The card's texts, "-" for a hidden one. */
    private static String card(View root) {
        StringBuilder all = new StringBuilder();
        for (int id : CARD) {
            // Every id in CARD must exist in the layout, or findViewById returns null and this
            // fails.
            TextView view = root.findViewById(id);
            all.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return all.toString();
    }

    /** Clicks a button; returns the web view MainActivity was started on, or null. */
    private String click(View root, int button) {
        root.findViewById(button).performClick();
        // getNextStartedActivity consumes the recorded intent, so each click sees only what it
        // started itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from outside an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started.getStringExtra("extra_open_view");
    }

    @Test
    public void overlayShownWhenAllowedReplacedAndClosedByItsButtons() {
        NOTIFIER.showInviteNotification(app, 120, true, "T", "B", "H");
        // Without overlay permission no window is added, even for a test invite.
        assertEquals(0, overlays().size());
        ShadowSettings.setCanDrawOverlays(true);
        NOTIFIER.showInviteNotification(app, 120, true, "T", "B", "H");
        View view = overlays().get(0);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        // Radar and vip lines are filled in when not given; with no points stored, the vip line
        // shows 0 pts.
        assertEquals("T|B|H|✨ Smart Welcome • 120m away|Welcome back, Sami 👑 (0 pts)|120m|Browse Menu & Order ☕|Book a Table 📅|"
                + "Thanks, maybe later|", card(view));

        // Empty hook and vip strings hide those views, shown as "-" in card().
        CreativeInvitePayload payload = new CreativeInvitePayload("T2", "B2", "", "50m", "R", "", "Order", "Book", "Later");
        InviteOverlayHelper.showOverlay(app, payload);
        // Showing again replaces the first overlay instead of stacking a second one.
        assertEquals(1, overlays().size());
        assertEquals("T2|B2|-|R|-|50m|Order|Book|Later|", card(overlays().get(0)));
        assertEquals("customer-setup", click(overlays().get(0), R.id.invite_order));
        assertEquals(0, overlays().size());
        InviteOverlayHelper.showOverlay(app, payload);
        assertEquals("book-table", click(overlays().get(0), R.id.invite_book));
        InviteOverlayHelper.showOverlay(app, payload);
        // "Later" starts no activity but still removes the overlay.
        assertNull(click(overlays().get(0), R.id.invite_later));
        assertEquals(0, overlays().size());
    }

    @Test
    public void overlayActivityShowsOverLockScreenBindsExtrasAndButtons() {
        String[] views = {"customer-setup", "book-table", null};
        for (int i = 0; i < 3; i++) {
            Intent intent = new Intent(app, ProximityInviteOverlayActivity.class).putExtra("extra_title", "T").putExtra("extra_body", "B")
                    .putExtra("extra_hook", "H").putExtra("extra_radar", "R").putExtra("extra_vip", "").putExtra("extra_dist_meters", 120);
            Activity activity = Robolectric.buildActivity(ProximityInviteOverlayActivity.class, intent).setup().get();
            // The activity must show over the lock screen and turn the screen on.
            assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
            View root = activity.getWindow().getDecorView();
            assertEquals("T|B|H|R|-|120 m|Browse Menu & Order ☕|Book a Table 📅|Thanks, maybe later|", card(root));
            assertEquals(views[i], click(root, CARD[6 + i]));
            // Every button also finishes the activity.
            assertTrue(activity.isFinishing());
        }
    }
}
