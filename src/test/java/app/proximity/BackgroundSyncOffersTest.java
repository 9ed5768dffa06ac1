/*
 * Tests checkOffers, which reads the product catalog from the server, posts offer notifications
 * and records what it sent in the "hb_bg_notif_prefs" preferences. The catalog is cached in
 * BackgroundSyncKt.productsJson and downloaded again only when the call is forced; gets() counts
 * those downloads in the server log. Stored sent keys make each offer notify once, and trimming
 * that set keeps the recent keys. An offer whose start is still ahead is recorded in
 * nextOfferChangeMs and posted by a later ServiceTask run.
 */
package app.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.peltefen.cafe.ProximityBackgroundService;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundSyncOffersTest extends BackgroundSyncBaseTest {

    @Test
    public void offers_topThreeUsualFirstPlusSummary_oncePerKey_forcedRefreshDownloadsAgain() throws Exception {
        serveResource("products");
        customer();
        // The usual order (whatever the time of day) is the cake, product e.
        String usual = "[{\"id\":\"e\",\"n\":\"Cake\"}]";
        // Every period holds the same one-item list with two orders, so the cake is the usual pick
        // whatever period the noon clock from set-up falls in.
        prefs("hb_proximity_native_prefs").edit().putString("habitJson", "{\"periodOrders\":"
                + "{\"morning\":2,\"afternoon\":2,\"evening\":2},\"periods\":{\"morning\":" + usual
                + ",\"afternoon\":" + usual + ",\"evening\":" + usual + "}}").commit();

        // Four posts for the five offers: three single offers (cake first, then latte and mocha)
        // and one summary for the other two.
        assertEquals(4, BackgroundSyncKt.checkOffers(app, false));
        // The cake comes last in the catalog but first among the three shown, under its own title.
        assertEquals(Arrays.asList("🔥 Exclusive SUNRISE ROAST Offer", "🔥 Exclusive SUNRISE ROAST Offer",
                "🔥 New SUNRISE ROAST offers", "🔥 Offer on your usual order!"), titles());
        assertEquals(Arrays.asList("Cake for just 6 TND (save 25%) — order now ☕",
                "Latte for just 8 TND (save 20%) — order now ☕", "Mocha for just 9 TND (save 25%) — order now ☕",
                "Plus 2 more offers waiting — browse the menu 👑"), shown(Notification.EXTRA_TEXT));
        // All five offer prices are stored by product id, including the two offers that were only
        // counted in the summary.
        assertEquals("{\"a\":8,\"b\":9,\"c\":4,\"d\":4.5,\"e\":6}",
                prefs("hb_bg_notif_prefs").getString("offerPrices", null));

        // A second unforced call posts nothing, because every offer key was already sent.
        assertEquals(0, BackgroundSyncKt.checkOffers(app, false));
        JSONObject products = new JSONObject(BackgroundSyncKt.productsJson);
        products.put("k", new JSONObject("{\"id\":\"k\",\"name\":\"Kunafa\",\"price\":9,\"offerPrice\":7,\"offerActive\":true}"));
        serve("products", products.toString());
        // Still zero: the unforced call reuses the cached catalog, so it never sees the Kunafa
        // entry, and the log shows a single download.
        assertEquals(0, BackgroundSyncKt.checkOffers(app, false));
        assertEquals(1, gets("/products.json"));
        // The forced call downloads the edited catalog and posts only the new Kunafa offer, so 4 +
        // 1 = 5 notifications in all.
        assertEquals(1, BackgroundSyncKt.checkOffers(app, true));
        assertEquals(2, gets("/products.json"));
        assertEquals(5, notes.size());
    }

    @Test
    public void offers_trimKeepsTheNewestSentTagsAcrossSyncs() throws Exception {
        // An install that sent 200 tags before; a sync adds the catalog's five offers.
        Set<String> old = new HashSet<>();
        for (int i = 0; i < 200; i++) old.add("old:" + i);
        prefs("hb_bg_notif_prefs").edit().putStringSet("sent", old).commit();
        serveResource("products");
        // After this call the stored set holds 200 old tags plus the tags of the five catalog
        // offers.
        assertEquals(4, BackgroundSyncKt.checkOffers(app, true));
        // A hundred new offers push the set past 300: the trim drops the oldest tags, not those five.
        JSONObject more = new JSONObject();
        for (int i = 0; i < 100; i++) {
            more.put("n" + i, new JSONObject("{\"name\":\"N\",\"price\":9,\"offerPrice\":7,\"offerActive\":true}").put("id", "n" + i));
        }
        serve("products", more.toString());
        // The hundred new tags take the set past 300; the result is again three single offers plus
        // a summary.
        assertEquals(4, BackgroundSyncKt.checkOffers(app, true));
        serveResource("products");
        // Zero here shows that the five catalog tags survived the trim, while enough of the 200
        // older ones were dropped.
        assertEquals(0, BackgroundSyncKt.checkOffers(app, true));
    }

    @Test
    public void offers_futureStartNotifiedOnceStarted_throughServiceTask() throws Exception {
        // The code reads the wall clock, so the offer starts 1.5 s from now and the test waits for it.
        long start = Instant.now().toEpochMilli() + 1500L;
        // offerStartAt is served as a string of epoch milliseconds.
        serve("products", "{\"s\":{\"id\":\"s\",\"name\":\"Iced tea\",\"price\":6,\"offerPrice\":3,"
                + "\"offerActive\":true,\"offerStartAt\":\"" + start + "\"}}");
        ProximityBackgroundService service = Robolectric.buildService(ProximityBackgroundService.class).get();
        ServiceTask task = new ServiceTask(service, 1);

        // Before its start the offer posts nothing, and its start time becomes the next change to
        // wait for.
        assertEquals(0, BackgroundSyncKt.checkOffers(app, false));
        assertEquals(start, BackgroundSyncKt.nextOfferChangeMs);
        task.run();
        assertEquals(0, notes.size());

        // Waits on the wall clock until 20 ms past the start, because Robolectric's clock does not
        // move.
        Thread.sleep(Math.max(0L, start + 20L - Instant.now().toEpochMilli()));
        task.run();
        // No language is stored for this run, so the title comes out in Arabic.
        assertEquals(Collections.singletonList("🔥 عرض حصري في SUNRISE ROAST"), titles());
        assertEquals(0L, BackgroundSyncKt.nextOfferChangeMs);
        // A third run neither posts again nor downloads: the one GET shows that the task worked
        // from the cached catalog.
        task.run();
        assertEquals(1, notes.size());
        assertEquals(1, gets("/products.json"));
    }
}
