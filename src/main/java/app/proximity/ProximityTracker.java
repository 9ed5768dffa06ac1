/*
 * Holds the offers stream of the proximity service: the state RealtimeLoop reads and writes while
 * it keeps the server-sent event stream open, and the single-thread executor that runs the
 * debounced product refresh. The service sets started and thread under this object's lock when it
 * starts the loop thread; stop() ends everything, and a stopped tracker is not started again (the
 * service makes a new one).
 */
package app.proximity;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class ProximityTracker {
    /** The application context, which the refresh uses. */
    public final Context appContext;
    /** Set once, under this object's lock, when the loop thread is started. */
    public boolean started;
    /** The thread running RealtimeLoop mode 0. */
    public Thread thread;
    /** True until stop(); the stream loop runs while it holds. */
    public volatile boolean running = true;
    /** The stream connection now open, disconnected by stop(). */
    public volatile HttpURLConnection connection;
    /** The pending debounced refresh; swapped under this object's lock. */
    public ScheduledFuture<?> future;
    /** Runs the debounced refresh (RealtimeLoop mode 1), one at a time, on a daemon thread. */
    public final ScheduledExecutorService executor;

    public ProximityTracker(Context context) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, "hb-offers-refresh");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Ends the loop, cancels the pending refresh, disconnects the open stream, interrupts the loop
     * thread and shuts the executor down. It returns at once.
     */
    public void stop() {
        running = false;
        Thread loopThread;
        synchronized (this) {
            if (future != null) future.cancel(false);
            future = null;
            loopThread = thread;
            thread = null;
        }
        HttpURLConnection conn = connection;
        connection = null;
        if (conn != null) {
            // disconnect() waits for a read in progress on the stream (the chunked body's lock), so
            // it runs on its own thread: stop() never blocks its caller (the service's main thread),
            // and the loop ends at the stream's next line at the latest (a keep-alive, every 30 s).
            Thread closer = new Thread(() -> {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }, "hb-offers-stream-close");
            closer.setDaemon(true);
            closer.start();
        }
        // The interrupt ends a backoff sleep between connections.
        if (loopThread != null) loopThread.interrupt();
        executor.shutdownNow();
    }
}
