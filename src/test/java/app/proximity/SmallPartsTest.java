/*
 * Tests small Kotlin classes used by the proximity code: the CreativeInvitePayload and HabitPick
 * value classes, a comparator pair that orders map entries, notification classes that post through
 * NotificationManager, the MediaPlayer listeners that release players and clear
 * ProximityBackgroundService.activeVoicePlayer, and GeofenceAddListener. Kotlin's copy$default
 * helper and Ref holders are called straight from Java.
 */
package app.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.peltefen.cafe.ProximityBackgroundService;

import java.lang.reflect.Proxy;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static CreativeInvitePayload payload(String title) {
        return new CreativeInvitePayload(title, "b", "h", "d", "r", "v", "o", "k", "l");
    }

    @Test
    public void invitePayloadComparesHashesPrintsAndCopies() {
        CreativeInvitePayload one = payload("t");
        assertEquals(one, payload("t"));
        assertNotEquals(one, payload("u"));
        // Only the last field differs, yet equality fails, so every field is compared.
        assertNotEquals(one, new CreativeInvitePayload("t", "b", "h", "d", "r", "v", "o", "k", "L"));
        // The field-by-field formula of a data class, laterBtn last.
        int expected = 0;
        for (String field : Arrays.asList("t", "b", "h", "d", "r", "v", "o", "k", "l")) {
            // Start at 0 and, for each field in declaration order, multiply by 31 and add the
            // field's hash.
            expected = expected * 31 + field.hashCode();
        }
        assertEquals(expected, one.hashCode());
        assertEquals("CreativeInvitePayload(title=t, body=b, bonusHook=h, distLabel=d, radarBadge=r,"
                + " vipBadge=v, orderBtn=o, bookBtn=k, laterBtn=l)", one.toString());

        // The last argument is a bit mask of arguments to keep from the original: 16 keeps
        // radarBadge, 32 keeps vipBadge, and 48 = 16 + 32 keeps both, which is why the nulls
        // passed below are ignored.
        CreativeInvitePayload keptRadar = CreativeInvitePayload.copy$default(one, "T", "B", "H", "R", "V", 16);
        assertEquals(new CreativeInvitePayload("T", "B", "H", "d", "r", "V", "o", "k", "l"), keptRadar);
        CreativeInvitePayload keptVip = CreativeInvitePayload.copy$default(one, "T", "B", "H", "R", "V", 32);
        assertEquals(new CreativeInvitePayload("T", "B", "H", "d", "R", "v", "o", "k", "l"), keptVip);
        assertEquals(new CreativeInvitePayload("T", "B", "H", "d", "r", "v", "o", "k", "l"),
                CreativeInvitePayload.copy$default(one, "T", "B", "H", null, null, 48));
    }

    @Test
    public void habitPickComparesByNamesIdsAndOrders() {
        HabitPick pick = new HabitPick(new ArrayList<>(List.of("Latte")), new ArrayList<>(List.of("p1")), 3);
        HabitPick same = new HabitPick(new ArrayList<>(List.of("Latte")), new ArrayList<>(List.of("p1")), 3);
        assertEquals(pick, same);
        assertEquals(pick.hashCode(), same.hashCode());
        assertNotEquals(pick, new HabitPick(new ArrayList<>(List.of("Latte")), new ArrayList<>(List.of("p2")), 3));
        assertNotEquals(pick, new HabitPick(new ArrayList<>(List.of("Latte")), new ArrayList<>(List.of("p1")), 4));
    }

    @Test
    public void comparatorsPutHigherValuesFirstAndBreakTiesByStoredCount() {
        HashMap<String, Long> counts = new HashMap<>();
        counts.put("cat:b", 5L);
        // Ties are broken by the stored count under "cat:" plus the entry key, higher first; a
        // missing count counts as zero.
        TieBreakComparator comparator = new TieBreakComparator(new ValueDescComparator(), counts, "cat:");
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(List.of(
                new SimpleEntry<>("a", 2), new SimpleEntry<>("c", 9), new SimpleEntry<>("b", 2), new SimpleEntry<>("d", 2)));
        // List.sort is stable, so a and d, both tied with no count, keep their input order.
        entries.sort(comparator);
        // c has the highest value; among the ties b has a count, a and d count as zero and keep their order.
        assertEquals(Arrays.asList("c", "b", "a", "d"), entries.stream().map(Map.Entry::getKey).toList());
    }

    @Test
    public void notificationLambdasPostTheirLocalizedTextsUnderTheirIds() {
        Ref.IntRef rules = new Ref.IntRef();
        rules.element = 5;
        Ref.IntRef reward = new Ref.IntRef();
        reward.element = 25;
        Ref.ObjectRef<String> config = new Ref.ObjectRef<>();
        config.element = "a free item";
        // The Ref holders carry the rule count, reward points and reward text into the
        // notification classes.
        new FriendOrderNotification(rules, 7, context, "en", "Sam", reward, config).invoke();
        new ReferralRewardNotification(3, 5, config, context, "fr", "Sam").invoke();
        new MissYouNotification(context, 42L, "ar", "Sam").invoke();

        // Each notice is looked up through the hash of its tag: "refcnt" plus 7, "refrew" plus 3
        // and 5, "miss" plus 42.
        Notification friend = posted("refcnt7".hashCode());
        assertEquals("hb_rewards_channel", friend.getChannelId());
        assertEquals("Congrats Sam! +25 pts earned \u2022 3 more friend(s) to unlock a free item \ud83d\udc51",
                friend.extras.getString(Notification.EXTRA_TEXT));
        Notification referral = posted("refrew35".hashCode());
        assertEquals("hb_rewards_channel", referral.getChannelId());
        assertEquals("\ud83c\udf81 R\u00e9compense parrainage pr\u00eate Sam !", referral.extras.getString(Notification.EXTRA_TITLE));
        Notification missYou = posted("miss42".hashCode());
        assertEquals("hb_offers_channel", missYou.getChannelId());
        assertTrue(missYou.extras.getString(Notification.EXTRA_TITLE).endsWith("Sam"));
    }

    private Notification posted(int id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The id is 3000 plus the low 16 bits of the tag's hash, so ids fall between 3000 and
        // 68535.
        return shadowOf(manager).getNotification(3000 + (id & 0xffff));
    }

    @Test
    public void voiceListenersReleaseThePlayerAndClearOnlyTheirOwn() {
        MediaPlayer current = new MediaPlayer();
        MediaPlayer finished = new MediaPlayer();
        ProximityBackgroundService.activeVoicePlayer = current;
        // Completion releases the finished player but leaves the active one untouched, because
        // they differ.
        new VoicePlayerCompletionListener().onCompletion(finished);
        assertSame(current, ProximityBackgroundService.activeVoicePlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());

        // An error on the active player releases it, clears the static field and returns true to
        // mark the error as handled.
        assertTrue(new VoicePlayerErrorListener().onError(current, 1, 0));
        assertNull(ProximityBackgroundService.activeVoicePlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(current).getState());
    }

    @Test
    public void geofenceAddListenerAddsItsRequestAndSwallowsAFailedAdd() {
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofence(new Geofence.Builder()
                .setRequestId("g").setCircularRegion(1, 2, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).build();
        PendingIntent intent = PendingIntent.getBroadcast(context, 303, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        List<Object> calls = new ArrayList<>(); // a client that records what it is asked
        // A dynamic proxy acts as the client and records each method name with its arguments.
        GeofencingClient client = (GeofencingClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GeofencingClient.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.asList(args));
                    return null;
                });
        // On completion the listener asks its client to add its own request with its
        // PendingIntent.
        new GeofenceAddListener(client, request, intent).onComplete(null);
        assertEquals(Arrays.asList("addGeofences" + Arrays.asList(request, intent)), calls);
        // Without a client the add throws, and that does not reach the caller.
        new GeofenceAddListener(null, request, null).onComplete(null);
    }
}
