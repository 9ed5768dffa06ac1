/*
 * Tests ProximityHelper's plain logic: distance and its label in three languages, invite texts by
 * hour bucket, the habit and template overrides, the cooldown check, clamped saving, and reading
 * the habit for the current period. The texts depend on the local hour, so atHour moves the
 * default time zone. The @After method restores the zone and locale captured when the test
 * instance is built, and @Before fixes the locale to US so number formats are stable.
 */
package app.proximity;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProximityHelperTest {
    private static final ProximityHelper H = ProximityHelper.INSTANCE;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("hb_proximity_native_prefs", 0);
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    /** Sets the default zone so that the local hour is now `hour`; mid-bucket hours survive a roll-over. */
    public static void atHour(int hour) {
        // Example: at UTC hour 20, atHour(8) gives ((8 − 20) % 24 + 24) % 24 = 12. That is at most
        // 12, so it stays +12 h, and 20 + 12 reads as 8 local time.
        int shift = ((hour - (int) (System.currentTimeMillis() / 3600000L % 24)) % 24 + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((shift > 12 ? shift - 24 : shift) * 3600000, "Test"));
    }

    static ProximityProfile profile(String lang, String name, String template, int cooldown) {
        // Cooldown and name vary per test. The boolean after the cooldown is false only for the
        // single-space name, which the French case uses to turn the offer off.
        return new ProximityProfile(true, 36.8065, 10.1815, 300, cooldown, !name.equals(" "), template, "d", name, "", 12, "Free cookie", lang);
    }

    private static CreativeInvitePayload msg(String lang, String name, String template, int meters, HabitPick habit) {
        // The " +deal" suffix is passed only when a habit is given.
        return H.buildMessage(profile(lang, name, template, 6), meters, habit, habit == null ? "" : " +deal");
    }

    @Before
    public void usLocale() {
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void distanceAndLabelThresholds() {
        // One degree of latitude on a sphere of radius 6371 km is 6,371,000 × π / 180 ≈ 111,195 m.
        assertEquals(111195, H.distanceMeters(36.0, 10.0, 37.0, 10.0));
        int[] meters = {45, 46, 999, 1000};
        // Per language, 45 m still reads as steps away, 46 and 999 m are shown in metres, and 1000
        // m switches to kilometres with one decimal.
        String[] labels = {"just steps away", "46m", "999m", "1.0 km", "quelques pas", "46 m", "999 m", "1.0 km", "خطوات قليلة", "46 متر",
                "999 متر", "1.0 كم"};
        for (int i = 0; i < 12; i++) {
            // i / 4 picks the language and i % 4 the distance; the unknown language "xx" gets the
            // Arabic labels.
            assertEquals(labels[i], msg(new String[] {"en", "fr", "xx"}[i / 4], "", "", meters[i % 4], null).distLabel);
        }
    }

    @Test
    public void textsFollowLanguageAndHourBuckets() {
        atHour(8);
        CreativeInvitePayload m = msg("en", "Sami", "", 120, null);
        assertEquals("☕ Fresh Specialty Coffee Calls — HALF BILLION", m.title);
        assertEquals("Good morning, Sami! You're just 120m from HALF BILLION — handcrafted espresso & warm fresh donuts await ✨", m.body);
        assertEquals(asList("Free cookie", "✨ Smart Welcome • 120m away", "Welcome back, Sami 👑 (12 pts)"), asList(m.bonusHook, m.radarBadge, m.vipBadge));
        atHour(14);
        assertEquals("🧊 Your Perfect Recharge Is Nearby — HALF BILLION", msg("en", "", "", 120, null).title);
        atHour(2);
        assertEquals("🌙 Unwind Tonight at HALF BILLION", msg("en", "", "", 120, null).title);
        // A blank name greets generically and has no badge; the offer is off in that profile.
        CreativeInvitePayload fr = msg("fr", " ", "", 120, null);
        // The zone from atHour(2) is still set, so the French greeting is the evening one.
        assertTrue(fr.body.startsWith("Bonsoir cher invité ! À seulement 120 m"));
        assertEquals(asList("", ""), asList(fr.bonusHook, fr.vipBadge));
    }

    @Test
    public void habitThenTemplateOverride() {
        atHour(14);
        HabitPick habit = new HabitPick(new ArrayList<>(asList("Latte", "Donut")), new ArrayList<>(asList("p1", "p2")), 3);
        CreativeInvitePayload m = msg("en", "Sami", "", 120, habit);
        assertEquals("🧊 Your usual afternoon break: Latte + Donut — HALF BILLION", m.title);
        assertEquals("Hello Sami! You're only 120m from HALF BILLION — Latte + Donut, your usual order at this time, is waiting 💛 +deal", m.body);
        // Surrounding spaces are trimmed. {name} falls back to "dear guest", {offer} takes the
        // bonus hook and {habit} the joined names, while the title stays the habit title.
        CreativeInvitePayload t = msg("en", "", "  Hi {name}, {dist}: {offer} / {habit} ", 120, habit);
        assertEquals(m.title, t.title);
        assertEquals("Hi dear guest, 120m: Free cookie / Latte + Donut", t.body);
    }

    @Test
    public void cooldownAndClampedSave() {
        ProximityProfile p = profile("en", "", "", 6);
        assertFalse(H.wasRecentlyTriggered(ctx, p));
        // Five hours ago is within the six-hour cooldown.
        prefs.edit().putLong("lastTriggeredMs", System.currentTimeMillis() - 5 * 3600000L).commit();
        assertTrue(H.wasRecentlyTriggered(ctx, p));
        // A zero cooldown never counts as recent.
        assertFalse(H.wasRecentlyTriggered(ctx, profile("en", "", "", 0)));
        prefs.edit().putLong("lastTriggeredMs", System.currentTimeMillis() - 7 * 3600000L).commit();
        assertFalse(H.wasRecentlyTriggered(ctx, p));

        // A radius of 20 is raised to 50 and a cooldown of 100 is lowered to 72; saving also marks
        // the coordinates as synced from remote.
        H.saveSettings(ctx, false, 36.9, 10.2, 20, 100, false, "Hi");
        ProximityProfile s = H.loadSettings(ctx);
        assertEquals(asList(false, 36.9, 10.2, 50, 72, false, "Hi"),
                asList(s.enabled, s.cafeLat, s.cafeLng, s.radiusMeters, s.cooldownHours, s.showDailyOffer, s.customMessage));
        assertTrue(prefs.getBoolean("cafeCoordsSyncedFromRemote", false));
        // The other side of the bounds: 9000 is cut to 5000 and −3 is raised to 0.
        H.saveSettings(ctx, true, 1.0, 2.0, 9000, -3, true, "");
        assertEquals(asList(5000, 0), asList(H.loadSettings(ctx).radiusMeters, H.loadSettings(ctx).cooldownHours));
    }

    @Test
    public void habitComesFromTheCurrentPeriod() {
        // With no habitJson stored there is no habit.
        assertNull(H.loadHabit(ctx, "en"));
        // org.json accepts the single-quoted JSON.
        prefs.edit().putString("habitJson", "{'periodOrders':{'morning':3,'afternoon':1},'periods':{'morning':[{'id':'p1','n':"
                + "{'fr':'','ar':'قهوة','en':'Coffee'}},{'id':'p2','n':' '},{'id':'p3','n':'Donut'}],'afternoon':[{'id':'p4','n':'Tea'}]}}").commit();
        atHour(8);
        HabitPick fr = H.loadHabit(ctx, "fr");
        // p1's French name is empty, so the Arabic one is used. Only p1 is picked, and the orders
        // count is the morning's 3.
        assertEquals(asList(asList("قهوة"), asList("p1"), 3), asList(fr.names, fr.ids, fr.orders));
        assertEquals(asList("Coffee"), H.loadHabit(ctx, "en").names);
        atHour(14);
        // At 14:00 the afternoon period, with one order, gives no pick.
        assertNull(H.loadHabit(ctx, "en"));
    }
}
