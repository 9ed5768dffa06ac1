package app.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class RealtimeLoopTest extends BackgroundSyncBaseTest {

    /** Wall-clock milliseconds (System's clock is Robolectric's here, and it stands still). */
    private static long ms() {
        return Instant.now().toEpochMilli();
    }

    private static long waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long start = ms();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", ms() - start < timeoutMs);
            Thread.sleep(10);
        }
        return ms();
    }

    private long streams() {
        return server.log().stream().filter("STREAM /products.json"::equals).count();
    }

    @Test
    public void stream_debouncedRefresh_reconnectAfterCancel_stop() throws Exception {
        serve("products", "{\"a\":{\"id\":\"a\",\"name\":\"Latte\",\"price\":10}}");
        ProximityTracker tracker = new ProximityTracker(app);
        Thread thread = new Thread(new RealtimeLoop(tracker, 0), "test-offers-stream");
        synchronized (tracker) {
            tracker.started = true;
            tracker.thread = thread;
        }
        thread.start();
        assertTrue(tracker.running);

        waitFor(() -> server.eventsSent() == 1, 5000);
        serve("products", "{\"a\":{\"id\":\"a\",\"name\":\"Latte\",\"price\":10,\"offerPrice\":7,\"offerActive\":true}}");
        long lastEvent = waitFor(() -> server.eventsSent() == 2, 5000);
        // Two events, one refresh: a forced download 1200 ms after the last one, with the new catalog.
        long refreshed = waitFor(() -> gets("/products.json") == 1, 5000);
        assertTrue(refreshed - lastEvent >= 1100);
        waitFor(() -> notes.size() == 1, 2000);
        assertTrue(BackgroundSyncKt.productsJson.contains("offerPrice"));
        Thread.sleep(1500);
        assertEquals(1, gets("/products.json"));

        // cancel ends the stream; it is reopened after the 2 s backoff.
        Object firstRefresh = tracker.future;
        long cancelled = ms();
        server.cancelStreams();
        long reopened = waitFor(() -> streams() == 2, 6000);
        assertTrue(reopened - cancelled >= 1900);

        // The reopened stream's first event schedules a refresh; stop() cancels it.
        waitFor(() -> {
            synchronized (tracker) {
                return tracker.future != firstRefresh;
            }
        }, 5000);
        long stopping = ms();
        tracker.stop();
        assertTrue(ms() - stopping < 500);
        // A blocked read ends at the stream's next line.
        serve("products", "{}");
        thread.join(3000);
        assertFalse(thread.isAlive());
        assertFalse(tracker.running);
        assertNull(tracker.future);
        assertNull(tracker.thread);
        assertTrue(tracker.executor.isShutdown());
        Thread.sleep(2500);
        assertEquals(2, streams());
        assertEquals(1, gets("/products.json"));
    }
}
