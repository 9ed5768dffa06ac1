/*
 * Robolectric tests that launch MainActivity with an optional deep-link extra and drive it through
 * its WebView shadow: the loaded URL, the WebViewClient and WebChromeClient callbacks, and the
 * object registered as the AndroidBridge JavaScript interface. Each test calls launch first,
 * because the helpers read the activity, WebView, shadow and bridge fields it sets. Results are
 * read from the shared preferences file, the queues of started services and activities,
 * WorkManager unique work, the latest AlertDialog, and the last script evaluated in the page.
 * Permission requests are answered by hand through grantLastRequest, and the main looper is idled
 * wherever the activity posts work.
 */
package com.peltefen.cafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.*;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.proximity.WebAppBridge;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Origin the page is served from; its asset requests are expected to be answered locally.
     */
    private static final String HOST = "https://appassets.androidplatform.net";
    /**
     * Robolectric records a permission request as an activity started for result, with the
     * requested names under this extra.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebAppBridge bridge;

    @Before
    public void setUp() {
        // A test WorkManager lets enqueued work be inspected without a real scheduler; tearDown
        // closes its database, so the next test starts empty.
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private void launch(String deepLink) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup() drives create, start and resume before the fields are read; a null deep link
        // still puts the extra key, with no value.
        controller = Robolectric.buildActivity(MainActivity.class, intent.putExtra("extra_open_view", deepLink)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        // Tests call the bridge's methods directly, as the page would.
        bridge = (WebAppBridge) web.getJavascriptInterface("AndroidBridge");
    }

    /** Runs the action and the main looper; returns the script last handed to the page since, if any. */
    private String pageAfter(Runnable action) {
        // The shadow keeps only the last script, so if the marker is still last after the action
        // and the looper have run, nothing new reached the page and null is returned.
        webView.evaluateJavascript("before", null);
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        String js = web.getLastEvaluatedJavascript();
        return js.equals("before") ? null : js;
    }

    private static boolean isStatus(String js) {
        // Status pushes are recognised by their leading call to window.onNativePermissionsUpdated.
        return js != null && js.startsWith("window.onNativePermissionsUpdated");
    }

    private String nextServiceAction() {
        // Takes the next recorded service start off the shadow's queue, so successive calls see
        // successive starts, and null once the queue is empty.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private SharedPreferences prefs() {
        // The preferences file the activity keeps its proximity settings in, so tests can seed it
        // and read it back.
        return app.getSharedPreferences("hb_proximity_native_prefs", 0);
    }

    private void sync(String json) {
        // Wraps the checked exception, so sync can run inside a Runnable lambda.
        try {
            bridge.syncProximityProfile(json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets work posted by the button handler finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request the way the system does, all granted. */
    private String[] grantLastRequest() {
        // Grants exactly the names that were requested, then returns a results array of zeros,
        // which is PERMISSION_GRANTED for each name.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra(NAMES);
        shadowOf(app).grantPermissions(names);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void launchLoadsTheAssetPageWithBridgeAndHeaderColour() {
        launch(null);
        assertEquals(HOST + "/assets/index.html", web.getLastLoadedUrl());
        assertTrue(bridge.isNativeAndroid());
        assertEquals(activity.getColor(R.color.header_background), activity.getWindow().getStatusBarColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no fine location: nothing to ask at start
        // The README's start command runs this test: it prints what the screen holds.
        StringBuilder calls = new StringBuilder();
        // getMethods also lists inherited public methods, so every annotated method the bridge
        // exposes is named.
        for (java.lang.reflect.Method method : WebAppBridge.class.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) calls.append(' ').append(method.getName());
        }
        System.out.println("MainActivity shows " + web.getLastLoadedUrl() + " in its WebView; JavaScript interface AndroidBridge:" + calls);
    }

    @Test
    public void deepLinkReachesThePageOnceAfterLoad() {
        launch("book-table");
        WebViewClient client = web.getWebViewClient();
        // Nothing reaches the page before it finishes loading.
        assertNull(web.getLastEvaluatedJavascript());
        client.onPageFinished(webView, HOST + "/assets/index.html");
        assertEquals("window.onNativeDeepLink && window.onNativeDeepLink(\"book-table\");", web.getLastEvaluatedJavascript());
        // A second load sends a status instead of the link, so the deep link is delivered once.
        client.onPageFinished(webView, HOST + "/assets/index.html");
        assertTrue(isStatus(web.getLastEvaluatedJavascript()));

        // A new intent brings a new link, delivered on the next load.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("extra_open_view", "track-order"));
        client.onPageFinished(webView, HOST + "/assets/index.html");
        assertTrue(web.getLastEvaluatedJavascript().contains("onNativeDeepLink(\"track-order\")"));

        controller.recreate(); // a rotation: the restored activity sends no deep link again
        WebView restored = controller.get().findViewById(R.id.webview);
        shadowOf(restored).getWebViewClient().onPageFinished(restored, HOST + "/assets/index.html");
        assertTrue(isStatus(shadowOf(restored).getLastEvaluatedJavascript()));
    }

    @Test
    public void webViewServesAssetsKeepsAllowedHostsAndGrantsThemGeolocation() throws Exception {
        launch(null);
        WebViewClient client = web.getWebViewClient();
        // A path under /assets on HOST is served as HTML from the bundled index page.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(HOST + "/assets/index.html"));
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = page.getData()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Cafe</h1>"));
        }
        // A missing asset still yields a response, but with no data. A request to another host
        // yields no response at all.
        assertNull(client.shouldInterceptRequest(webView, request(HOST + "/assets/missing.js")).getData());
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/assets/index.html")));

        // Links on HOST over https stay in the WebView and start no activity. Another host, or
        // HOST over plain http, is handed to an ACTION_VIEW intent with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOST + "/assets/menu.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String url : new String[]{"https://maps.example.com/?q=cafe", "http://appassets.androidplatform.net/x"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(url), out.getData());
        }

        Map<String, Boolean> answers = new HashMap<>();
        // The callback records each origin's allow flag; HOST is expected to be allowed and
        // another origin refused.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.put(origin, allow);
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(HOST + "/", callback);
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://tracker.example/", callback);
        assertEquals(Boolean.TRUE, answers.get(HOST + "/"));
        assertEquals(Boolean.FALSE, answers.get("https://tracker.example/"));
    }

    @Test
    public void profileSyncStoresItStartsTheServiceAndSchedulesSyncsThenStatusShowsIt() throws Exception {
        // Fine location and the battery exemption are granted up front, so the sync can start the
        // service and the status reports both.
        shadowOf(app).grantPermissions(FINE);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        launch(null);
        // The payload asks for 9000 m and a phone padded with spaces. The expected result is a
        // stored radius of 5000, a trimmed phone and the habit object kept as its JSON text.
        assertTrue(isStatus(pageAfter(() -> sync("{\"enabled\":true,\"cafeLat\":36.9,\"radiusMeters\":9000,"
                + "\"customerPhone\":\" 22333444 \",\"lang\":\"en\",\"habit\":{\"ids\":[\"c1\"]}}"))));
        assertEquals(5000, prefs().getInt("radiusMeters", 0));
        assertEquals("22333444", prefs().getString("customerPhone", null));
        assertEquals("{\"ids\":[\"c1\"]}", prefs().getString("habitJson", null));
        // One sync is expected to start the service and enqueue one entry under each of two unique
        // work names.
        assertEquals(ProximityBackgroundService.ACTION_START_OR_UPDATE, nextServiceAction());
        WorkManager work = WorkManager.getInstance(app);
        assertEquals(1, work.getWorkInfosForUniqueWork("hb_bg_content_sync").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("hb_bg_immediate_sync").get().size());

        // getPermissionStatus returns JSON text.
        JSONObject status = new JSONObject(bridge.getPermissionStatus());
        assertTrue(status.getBoolean("location"));
        assertTrue(status.getBoolean("batteryExempt"));
        assertTrue(status.getBoolean("customerPhoneSynced"));
    }

    @Test
    public void profileSyncKeepsRemoteCafeSettingsAndLogoutClearsAndStops() throws Exception {
        // Seeds the preferences as an earlier remote cafe sync would leave them, with a customer,
        // points and a habit stored.
        prefs().edit().putBoolean("cafeCoordsSyncedFromRemote", true).putString("cafeLat", "36.9").putInt("radiusMeters", 800)
                .putString("customerPhone", "22333444").putInt("customerPoints", 7).putString("habitJson", "{}").apply();
        launch(null);
        // Default coordinates without configSynced: the remote cafe settings and the customer stay.
        sync("{\"enabled\":false,\"cafeLat\":36.8065,\"cafeLng\":10.1815,\"radiusMeters\":100}");
        assertEquals(800, prefs().getInt("radiusMeters", 0));
        assertEquals("36.9", prefs().getString("cafeLat", null));
        assertTrue(prefs().getBoolean("enabled", false));
        assertNull(nextServiceAction()); // enabled, but no fine location

        // With configSynced and explicitLogout the payload wins: radius 100 is stored, the phone
        // is emptied, the habit key is removed, the service is stopped, the immediate sync work is
        // cancelled and the page gets a status.
        assertTrue(isStatus(pageAfter(() -> sync("{\"enabled\":false,\"configSynced\":true,\"cafeLat\":36.8065,"
                + "\"cafeLng\":10.1815,\"radiusMeters\":100,\"explicitLogout\":true,\"customerPhone\":\"22333444\"}"))));
        assertEquals(100, prefs().getInt("radiusMeters", 0));
        assertEquals("", prefs().getString("customerPhone", null));
        assertFalse(prefs().contains("habitJson"));
        assertEquals(ProximityBackgroundService.ACTION_STOP, nextServiceAction());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("hb_bg_immediate_sync").get().isEmpty());
    }

    @Test
    public void stopTestOverlayAndAutoStartCallsReachTheirTargets() throws Exception {
        launch(null);
        // Stopping starts the service with ACTION_STOP and sends the page a status.
        assertTrue(isStatus(pageAfter(bridge::stopBackgroundService)));
        assertEquals(ProximityBackgroundService.ACTION_STOP, nextServiceAction());

        // Only title, body and hook are checked as extras.
        bridge.triggerTestOverlay("Hello", "Come by", "-10%", "120 m");
        Intent test = shadowOf(app).getNextStartedService();
        assertEquals(ProximityBackgroundService.ACTION_TRIGGER_TEST, test.getAction());
        assertEquals(Arrays.asList("Hello", "Come by", "-10%"),
                Arrays.asList(test.getStringExtra("title"), test.getStringExtra("body"), test.getStringExtra("hook")));

        shadowOf(app).checkActivities(true); // only installed screens start
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registers a settings screen that resolves the app-details intent with a package URI.
        // With checkActivities on, it is the only screen that can start, so the first call falls
        // back to app details.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        packages.addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(details, filter);
        bridge.openOemAutoStartSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // With two vendor screens added, the call is expected to open the ProtectActivity
        // component instead.
        ComponentName huawei = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        packages.addActivityIfNotPresent(huawei);
        packages.addActivityIfNotPresent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        bridge.openOemAutoStartSettings();
        assertEquals(huawei, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void batteryExemptionAsksOnlyWhenNeededAndAllowOpensTheSystemRequest() {
        launch(null);
        // The request shows a dialog but sends nothing to the page at once.
        assertNull(pageAfter(bridge::requestBatteryExemption));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the page hears of it 600 ms later
        assertTrue(isStatus(web.getLastEvaluatedJavascript()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.battery_dialog_title), shadowOf(dialog).getTitle().toString());
        // Allow opens the system request to ignore battery optimisations for this package.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals(Uri.parse("package:com.peltefen.cafe"), ask.getData());

        // A second request answered with the negative button sends only a status and starts no
        // activity.
        bridge.requestBatteryExemption();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(isStatus(pageAfter(() -> click(later, DialogInterface.BUTTON_NEGATIVE))));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the package is exempt, no new dialog appears, so the latest is still the earlier
        // one.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        bridge.requestBatteryExemption();
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wizardAsksLocationThenBackgroundAndResultsStartTheService() {
        launch(null);
        // With nothing granted, the request names fine, coarse and notifications in that order.
        // Granting them sends a status and starts the service.
        bridge.requestAllBackgroundPermissions();
        assertTrue(isStatus(pageAfter(() ->
                assertEquals(Arrays.asList(FINE, COARSE, NOTIFICATIONS), Arrays.asList(grantLastRequest())))));
        assertEquals(ProximityBackgroundService.ACTION_START_OR_UPDATE, nextServiceAction());

        // Fine location granted, background missing: the explaining dialog, whose Allow asks for it alone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_dialog_title), shadowOf(dialog).getTitle().toString());
        // Granting background location starts the service again, and no further dialog follows.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(BACKGROUND), Arrays.asList(grantLastRequest()));
        assertEquals(ProximityBackgroundService.ACTION_START_OR_UPDATE, nextServiceAction());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Proximity off, background missing: the wizard's background step still explains and asks.
        shadowOf(app).denyPermissions(BACKGROUND);
        prefs().edit().putBoolean("enabled", false).apply();
        bridge.requestAllBackgroundPermissions();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.permission_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void startDialogLaterOnlyTellsThePageAndWizardAsksNotificationsAlone() {
        // Location granted without background makes launch show the explaining dialog at once.
        shadowOf(app).grantPermissions(FINE, COARSE);
        launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_dialog_message), shadowOf(dialog).getMessage().toString());
        // Later sends only a status and requests no permission.
        assertTrue(isStatus(pageAfter(() -> click(dialog, DialogInterface.BUTTON_NEGATIVE))));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With location held, the wizard asks only for notifications. Once they are granted, the
        // notification channel is expected to exist.
        bridge.requestAllBackgroundPermissions();
        assertTrue(isStatus(pageAfter(() -> assertEquals(Arrays.asList(NOTIFICATIONS), Arrays.asList(grantLastRequest())))));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("hb_proximity_invite_voice_v2"));
    }

    @Test
    public void checkNowSyncsOffTheUiThreadThenTellsThePage() throws Exception {
        int closedPort; // the server address is a closed loopback port: every download fails at once
        // Binding port 0 takes a free port, which is released again on leaving the block.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The server root preference points at that port.
        app.getSharedPreferences("hb_server_prefs", 0).edit().putString("rtdbRoot", "http://127.0.0.1:" + closedPort).apply();
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        launch(null);
        // Marker script, as in pageAfter, so any script the sync sends shows up.
        webView.evaluateJavascript("before", null);
        bridge.checkBackgroundNotificationsNow();
        // Waits until the sync's thread has posted work to the main looper, giving up after 20
        // seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The sync has run on its own thread; the page hears of it (lastSyncMs set) once the UI thread runs.
        assertEquals("before", web.getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        String js = web.getLastEvaluatedJavascript();
        assertTrue(isStatus(js));
        // The JSON argument is cut out between the first { and the last } of the script; a
        // positive lastSyncMs shows the sync time was recorded.
        assertTrue(new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getLong("lastSyncMs") > 0);
    }
}
