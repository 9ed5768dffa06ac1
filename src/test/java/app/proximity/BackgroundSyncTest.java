/*
 * Tests runBackgroundSync end to end against JSON files served from the temporary folder. The
 * cases cover copying the remote config into the proximity profile, the checks that skip a sync,
 * loyalty and referral notices, ready orders, the customer-of-the-month award, and the per-period
 * habit rebuilt from order history. The return value is the number of notifications posted by that
 * call. Most cases run the sync again to show that a notice already posted is not repeated.
 */
package app.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;

import com.peltefen.cafe.ProximityBackgroundService;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BackgroundSyncTest extends BackgroundSyncBaseTest {

    @Test
    public void sync_savesClampedConfigAndRestartsServiceOnlyWhenAreaChanged() throws Exception {
        // Location is granted so the sync can restart the proximity service after the config
        // changes.
        serveResource("proximityConfig");
        grantLocation();

        BackgroundSyncKt.runBackgroundSync(app, false);
        ProximityProfile p = ProximityHelper.loadSettings(app);
        // The 5000 m radius and 72 h cooldown are the upper bounds that saveSettings clamps to
        // (see ProximityHelperTest.cooldownAndClampedSave).
        assertEquals(36.9, p.cafeLat, 0);
        assertEquals(5000, p.radiusMeters);
        assertEquals(72, p.cooldownHours);
        assertFalse(p.showDailyOffer);
        assertEquals("Come by", p.customMessage);
        assertTrue(prefs("hb_bg_notif_prefs").getLong("lastSyncMs", 0L) >= now);
        // The new cafe area caused a service start with ACTION_START_OR_UPDATE.
        assertEquals(ProximityBackgroundService.ACTION_START_OR_UPDATE,
                shadowOf(app).getNextStartedService().getAction());

        // The same config a second time leaves the area unchanged, so no service is started.
        BackgroundSyncKt.runBackgroundSync(app, false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sync_nothingWhenNotificationsOffOrQuietHoursUnlessForced() throws Exception {
        serveResource("products");
        SharedPreferences bg = prefs("hb_bg_notif_prefs");
        // With notifications disabled even a forced sync posts nothing.
        notes.setNotificationsEnabled(false);
        assertEquals(0, BackgroundSyncKt.runBackgroundSync(app, true));
        notes.setNotificationsEnabled(true);
        // At 3 a.m. local time an unforced sync does nothing, not even writing lastSyncMs.
        localHour(3);
        assertEquals(0, BackgroundSyncKt.runBackgroundSync(app, false));
        assertEquals(0, notes.size());
        assertFalse(bg.contains("lastSyncMs"));

        // Forcing overrides the quiet hours: the four catalog notifications are posted and the
        // sync time is stored.
        assertEquals(4, BackgroundSyncKt.runBackgroundSync(app, true));
        assertEquals(4, notes.size());
        assertTrue(bg.getLong("lastSyncMs", 0L) >= now);
    }

    private static JSONObject guest(int stamps, String birthDate, int referrals, int available, String lastVisit)
            throws Exception {
        // The phone 22333444 matches the digits of the number stored by customer().
        return new JSONObject().put("phone", "22333444").put("name", "Sam").put("stamps", stamps)
                .put("rewardsRedeemed", 1).put("birthDate", birthDate).put("referralsCount", referrals)
                .put("referralRewardsAvailable", available).put("lastVisitAt", lastVisit);
    }

    @Test
    public void loyalty_rewardsBirthdayReferralsMissYou_eachOnce() throws Exception {
        customer();
        serveResource("loyaltyConfig");
        serveResource("referralConfig");
        Calendar today = Calendar.getInstance();
        // The birth date is today's month and day, so the birthday notice is due.
        String birthday = String.format(Locale.US, "1990-%02d-%02d",
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // The other customer, with a different phone and 9 stamps, must be ignored; only the
        // matching guest produces notices.
        JSONArray customers = new JSONArray().put(new JSONObject().put("phone", "55555555").put("stamps", 9))
                .put(guest(5, birthday, 0, 1, "2020-01-01T08:00:00Z"));
        serve("loyaltyCustomers", customers.toString());

        // Four notices: reward ready at 5 stamps, birthday, one referral reward available, and
        // miss-you because the last visit was in 2020.
        assertEquals(4, BackgroundSyncKt.runBackgroundSync(app, false));
        assertTrue(titles().containsAll(Arrays.asList("🎉 Sam, your golden reward is ready!",
                "💖 Happy birthday Sam!", "🎁 Your referral reward is ready!", "☕ We miss you, Sam!")));
        assertTrue(shown(Notification.EXTRA_TEXT).contains("You completed our loyalty stamps. "
                + "Your reward is 2.500 TND off. See you soon for your next cafe moment."));
        // An immediate second sync repeats none of them.
        assertEquals(0, BackgroundSyncKt.runBackgroundSync(app, false));

        // One stamp short, two referrals, visited just now: near-reward and referral count only.
        serve("loyaltyCustomers", new JSONArray().put(guest(4, "", 2, 0,
                Instant.ofEpochMilli(now).toString())).toString());
        // Two new notices: one stamp short of the reward, and a referral count of 2/4.
        assertEquals(2, BackgroundSyncKt.runBackgroundSync(app, false));
        assertTrue(titles().contains("🥳 One more purchase completes your reward"));
        assertTrue(shown(Notification.EXTRA_TEXT).contains("Sam, 2/4 referrals (+30 points each) — 10% off"));
        assertEquals(0, BackgroundSyncKt.runBackgroundSync(app, false));
        // 4 + 2 = 6 notifications kept across both rounds.
        assertEquals(6, notes.size());
    }

    private JSONObject order(String id, String status, int hour, String... items) throws Exception {
        // The timestamp is today at the given hour, with the current minutes and seconds kept.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        JSONArray lines = new JSONArray();
        for (String item : items) {
            // Each item is written id, "x", quantity and split on "x", so "latx2" gives product
            // "lat" with quantity 2; ids here must contain no x.
            String[] idQty = item.split("x");
            lines.put(new JSONObject().put("product", new JSONObject().put("id", idQty[0]).put("name", idQty[0]))
                    .put("quantity", Integer.parseInt(idQty[1])));
        }
        return new JSONObject().put("id", id).put("orderNumber", id).put("customerPhone", "+21622333444")
                .put("status", status).put("timestamp", at.toInstant().toString()).put("items", lines);
    }

    @Test
    public void ordersReadyOnce_customerOfMonth_andHabitsPerTimeOfDay() throws Exception {
        customer();
        serveResource("cotmAwards");
        String done = "مكتمل";
        JSONObject orders = new JSONObject()
                .put("o1", order("o1", "جاهز", 8, "latx1", "crox1"))
                .put("o2", order("o2", done, 9, "latx2").put("readyAt", Instant.ofEpochMilli(now - 3_600_000L).toString()))
                .put("o3", order("o3", done, 10, "latx1", "jux1").put("readyAt", "2020-01-01T08:00:00Z"))
                .put("o4", order("o4", "ملغى", 8, "cakx5"))
                .put("o5", order("o5", done, 20, "teax2", "cakx1"))
                .put("o6", order("o6", done, 21, "teax1", "cakx1"))
                .put("o7", order("o7", "جاهز", 9, "latx1").put("customerPhone", "99887766"));
        serve("orders", orders.toString());

        // Three posts: o1 as ready, o2 because its readyAt is one hour ago, and the award. o3's
        // readyAt from 2020 and o7 under another phone are not announced.
        assertEquals(3, BackgroundSyncKt.runBackgroundSync(app, false));
        assertTrue(titles().containsAll(Arrays.asList("☕ Order #o1 is Ready!", "☕ Order #o2 is Ready!",
                "👑 Congrats! Customer of the Month!")));
        assertTrue(shown(Notification.EXTRA_TEXT).contains(
                "You won Customer of the Month! Exclusive coupon code: KING-7 🎁"));
        // Nothing is posted twice.
        assertEquals(0, BackgroundSyncKt.runBackgroundSync(app, false));

        JSONObject habit = new JSONObject(prefs("hb_proximity_native_prefs").getString("habitJson", null));
        // Three morning orders among the 8–10 o'clock ones (the cancelled o4 is left out) and two
        // evening orders, o5 and o6.
        assertEquals(3, habit.getJSONObject("periodOrders").getInt("morning"));
        assertEquals(2, habit.getJSONObject("periodOrders").getInt("evening"));
        JSONObject periods = habit.getJSONObject("periods");
        // Morning: latte 4 times; croissant and juice once each are too rare; the cancelled cakes don't count.
        assertEquals("[{\"id\":\"lat\",\"q\":4,\"n\":\"lat\"}]", periods.getJSONArray("morning").toString());
        // Evening totals: tea 2 + 1 = 3 and cake 1 + 1 = 2, highest quantity first.
        assertEquals("[{\"id\":\"tea\",\"q\":3,\"n\":\"tea\"},{\"id\":\"cak\",\"q\":2,\"n\":\"cak\"}]",
                periods.getJSONArray("evening").toString());
        assertFalse(periods.has("afternoon"));
    }
}
