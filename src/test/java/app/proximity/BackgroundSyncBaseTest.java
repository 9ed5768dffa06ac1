package app.proximity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.peltefen.cafe.ProximityBackgroundService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import rtdb.RtdbStandIn;

/** Shared set-up: the database stand-in on a temporary folder, the app pointed at it, a daytime zone. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackgroundSyncBaseTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    protected Application app;
    protected RtdbStandIn server;
    protected ShadowNotificationManager notes;
    /** Wall-clock time at set-up. */
    protected long now;
    private TimeZone savedZone;

    @Before
    public void startStandIn() throws Exception {
        savedZone = TimeZone.getDefault();
        now = Instant.now().toEpochMilli();
        localHour(12);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        server = new RtdbStandIn(data.getRoot().toPath());
        prefs("hb_server_prefs").edit().putString("rtdbRoot", server.root())
                .putString("offersStreamUrl", server.streamUrl()).commit();
        BackgroundSyncKt.productsJson = null;
        BackgroundSyncKt.nextOfferChangeMs = 0L;
        ProximityBackgroundService.isRunning = false;
    }

    @After
    public void stopStandIn() {
        server.stop();
        TimeZone.setDefault(savedZone);
    }

    /** Sets the default zone to a whole-hour offset in which the wall clock now reads {@code hour}. */
    protected void localHour(int hour) {
        int utcHour = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).getHour();
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The stored customer the loyalty and order jobs look for (phone 22333444), in English. */
    protected void customer() {
        prefs("hb_proximity_native_prefs").edit().putString("customerPhone", "+216 22 333 444")
                .putString("lang", "en").commit();
    }

    /** Puts a document into the stand-in's folder, whole at once (the stand-in may be reading it). */
    protected void serve(String name, String json) throws Exception {
        Path tmp = Files.write(data.newFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, data.getRoot().toPath().resolve(name + ".json"), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Puts the test resource rtdb/<name>.json into the stand-in's folder. */
    protected void serveResource(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/rtdb/" + name + ".json")) {
            serve(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected long gets(String path) {
        return server.log().stream().filter(("GET " + path + " 200")::equals).count();
    }

    /** A notification extra of every posted notification, sorted (the shadow keeps no order). */
    protected List<String> shown(String extra) {
        List<String> out = new ArrayList<>();
        for (Notification n : notes.getAllNotifications()) out.add(String.valueOf(n.extras.getCharSequence(extra)));
        Collections.sort(out);
        return out;
    }

    protected List<String> titles() {
        return shown(Notification.EXTRA_TITLE);
    }
}
