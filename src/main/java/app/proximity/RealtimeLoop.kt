/*
 * Keeps a server-sent event stream open and turns its change events into a delayed product
 * refresh, or performs that refresh itself, depending on mode. A mode 0 instance loops while
 * client.running and reconnects with growing delays. On each put or patch event it schedules a
 * mode 1 instance on client.executor, and that instance calls checkOffers with a forced refresh once.
 * The shared fields client.connection and client.future carry the open connection and the pending
 * refresh, and future is swapped only under the client lock.
 */
package app.proximity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

// mode 0 streams change events and schedules a refresh; any other mode runs the refresh itself
class RealtimeLoop(
    val client: ProximityTracker,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The delay doubles after each sleep and is capped at 60000 ms: 2000, 4000, 8000,
                // 16000, 32000, then 60000.
                var backoff = 2000L
                while (client.running) {
                    var success = false
                    try {
                        val url = URL(offersStreamUrl(client.appContext))
                        val conn = url.openConnection() as HttpURLConnection
                        // The outer finally disconnects whatever client.connection holds, so it
                        // must point at this connection.
                        client.connection = conn
                        conn.setRequestProperty("Accept", "text/event-stream")
                        conn.connectTimeout = 15000
                        // A stream that stays silent longer than 75 s makes the read throw, which
                        // ends this attempt and leads to a reconnect.
                        conn.readTimeout = 75000
                        conn.instanceFollowRedirects = true

                        val code = conn.responseCode

                        // Throwing here leaves success false, so the backoff keeps growing instead
                        // of resetting.
                        if (code != 200) {
                            conn.disconnect()
                            throw RuntimeException("HTTP $code")
                        }
                        // once connected, the backoff starts over whatever happens while reading
                        success = true

                        val reader = BufferedReader(
                            InputStreamReader(conn.inputStream, Charsets.UTF_8),
                            8192,
                        )

                        try {
                            var evType = ""
                            while (client.running) {
                                // End of stream leaves the inner loop, and the outer loop then
                                // reconnects after sleeping.
                                val line = reader.readLine() ?: break
                                when {
                                    line.startsWith("event:") -> {
                                        // The event type applies to every data line until a blank
                                        // line clears it.
                                        evType = line.substring(6).trim()
                                    }
                                    line.startsWith("data:") -> {
                                        when (evType) {
                                            "put", "patch" -> {
                                                // debounce: replace any pending refresh with a new one
                                                synchronized(client) {
                                                    client.future?.cancel(false)
                                                    var next: ScheduledFuture<*>? = null
                                                    try {
                                                        // Cancelling the previous future means a burst of
                                                        // events yields one refresh, 1200 ms after the last
                                                        // event. If scheduling throws, future becomes null.
                                                        next = client.executor.schedule(RealtimeLoop(client, 1), 1200L, TimeUnit.MILLISECONDS)
                                                    } catch (_: Exception) {}
                                                    client.future = next
                                                }
                                            }
                                            "cancel", "auth_revoked" -> {
                                                // Leaves only the read loop, so the stream is
                                                // reopened after the backoff.
                                                break
                                            }
                                        }
                                    }
                                    line.isEmpty() -> {
                                        evType = ""
                                    }
                                }
                            }
                        } finally {
                            reader.close()
                        }
                    } catch (_: Exception) {
                    } finally {
                        try {
                            client.connection?.disconnect()
                        } catch (_: Exception) {}
                    }

                    // After a connection that succeeded, the next wait is 2000 ms, and the one
                    // after that is 4000 ms.
                    if (success) backoff = 2000L

                    if (!client.running) break
                    try {
                        Thread.sleep(backoff)
                        backoff = minOf(backoff * 2, 60000L)
                    } catch (_: InterruptedException) {
                        // An interrupt stops reconnecting for good.
                        break
                    }
                }
            }
            else -> {
                try {
                    val ctx = client.appContext
                    // Errors are swallowed so the refresh task never fails on the executor.
                    checkOffers(ctx, true)
                } catch (_: Exception) {
                }
            }
        }
    }
}
