/*
 * Stand-in for the cafe's realtime database server: the REST root https://cafe-app-rtdb.example
 * (GET /<name>.json) and the offers stream at https://realtime-db.example/products.json, a host
 * this machine cannot reach. It is a small HTTP server on loopback (127.0.0.1, port chosen at
 * start) that serves the JSON documents of a data folder: GET /<name>.json answers with the file
 * <name>.json of that folder, or 404 when there is none. /products.json asked with
 * "Accept: text/event-stream" stays open as a server-sent event stream: "event: put" with
 * data {"path":"/","data":<document>} at once and again whenever the file changes (polled every
 * 200 ms), a keep-alive every 30 s, until the stream is cancelled or the server stops.
 * No canned answers: what it serves is what the folder holds.
 *
 * Run it:  java -cp target/classes rtdb.RtdbStandIn <data folder>
 * It prints its address; point the app's settings (SharedPreferences "hb_server_prefs": rtdbRoot
 * and offersStreamUrl) at it.
 */
package rtdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtdbStandIn {
    private static final Pattern DOC = Pattern.compile("/([A-Za-z0-9_-]+)\\.json");
    private static final long POLL_MS = 200L;
    private static final long KEEP_ALIVE_MS = 30_000L;

    private final Path dataDir;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Set<Stream> streams = ConcurrentHashMap.newKeySet();
    /** One line per answered request, e.g. "GET /products.json 200" or "STREAM /products.json". */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger events = new AtomicInteger();
    private volatile boolean running = true;

    public RtdbStandIn(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rtdb-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The REST root, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String streamUrl() {
        return root() + "/products.json";
    }

    /** A copy of the request log, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Number of stream events (put) sent so far, over all streams. */
    public int eventsSent() {
        return events.get();
    }

    /** Sends "event: cancel" to every open stream and ends it, as the database does on a revoked read. */
    public void cancelStreams() {
        for (Stream s : streams) s.end("cancel", "\"Permission denied\"");
    }

    /** Ends all streams and the server. */
    public void stop() {
        running = false;
        for (Stream s : streams) s.end(null, null);
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Matcher m = DOC.matcher(ex.getRequestURI().getPath());
            if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
                reply(ex, 400, "{\"error\":\"bad request\"}");
                return;
            }
            Path file = dataDir.resolve(m.group(1) + ".json");
            String accept = ex.getRequestHeaders().getFirst("Accept");
            if (m.group(1).equals("products") && accept != null && accept.contains("text/event-stream")) {
                stream(ex, file);
                return;
            }
            String body = read(file);
            reply(ex, body == null ? 404 : 200, body == null ? "{\"error\":\"not found\"}" : body);
        } finally {
            ex.close();
        }
    }

    private void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + code);
    }

    private void stream(HttpExchange ex, Path file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        Stream s = new Stream(ex.getResponseBody());
        streams.add(s);
        log.add("STREAM " + ex.getRequestURI().getPath());
        try {
            String sent = null;
            long lastWrite = System.currentTimeMillis();
            while (running && s.open) {
                String doc = read(file);
                // An event is one data line; raw line breaks in JSON are only whitespace.
                String data = doc == null ? "null" : doc.trim().replaceAll("[\r\n]+", " ");
                if (!data.equals(sent)) {
                    if (!s.send("put", "{\"path\":\"/\",\"data\":" + data + "}")) break;
                    events.incrementAndGet();
                    sent = data;
                    lastWrite = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastWrite >= KEEP_ALIVE_MS) {
                    if (!s.send("keep-alive", "null")) break;
                    lastWrite = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            s.end(null, null);
            streams.remove(s);
        }
    }

    private static String read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** One open event stream; writes are serialised so a cancel never splits an event. */
    private static final class Stream {
        private final OutputStream out;
        volatile boolean open = true;

        Stream(OutputStream out) {
            this.out = out;
        }

        synchronized boolean send(String event, String data) {
            if (!open) return false;
            try {
                out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                open = false;
                return false;
            }
        }

        synchronized void end(String event, String data) {
            if (!open) return;
            if (event != null) send(event, data);
            open = false;
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !Files.isDirectory(Paths.get(args[0]))) {
            System.err.println("usage: java -cp target/classes rtdb.RtdbStandIn <data folder>");
            System.exit(2);
        }
        RtdbStandIn standIn = new RtdbStandIn(Paths.get(args[0]).toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("realtime database stand-in serving " + args[0]);
        System.out.println("rtdbRoot        " + standIn.root());
        System.out.println("offersStreamUrl " + standIn.streamUrl());
        Thread.currentThread().join();
    }
}
