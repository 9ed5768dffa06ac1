/*
 * The app's start: one WebView showing the cafe's web app from assets/index.html, served by a
 * WebViewAssetLoader on its default domain. AppWebViewClient keeps that domain inside and sends a
 * waiting deep link after each load, GeolocationChromeClient grants location to the same host,
 * and WebAppBridge is the page's JavaScript interface ("AndroidBridge"). The rest is the
 * permission flow the bridge and the helper classes call into: the wizard and its two result
 * launchers, the background-location and battery dialogs, the header colour and the OEM
 * auto-start screen. Every change is reported to the page through notifyWebPermissionsUpdated.
 */
package com.peltefen.cafe;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewAssetLoader;

import app.proximity.AppWebViewClient;
import app.proximity.GeolocationChromeClient;
import app.proximity.MainActivityClickListener;
import app.proximity.MainActivityResultCallback;
import app.proximity.MainActivityRunnable;
import app.proximity.ProximityHelper;
import app.proximity.ProximityNotifier;
import app.proximity.WebAppBridge;

import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    public static final String EXTRA_OPEN_VIEW = "extra_open_view";
    public static final String START_URL = "https://" + WebViewAssetLoader.DEFAULT_DOMAIN + "/assets/index.html";
    public static final String BRIDGE_NAME = "AndroidBridge";
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Known auto-start screens, as package and activity; the first one the device has is opened.
     */
    private static final String[][] OEM_AUTO_START = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    /**
     * Set from the launch or a new intent; AppWebViewClient clears it and sends it after a load.
     */
    public String pendingDeepLinkView;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private WebAppBridge bridge;
    /** Fine and coarse location (and notifications from API 33), or background location alone. */
    private ActivityResultLauncher<String[]> proximityPermissionLauncher;
    /** The notification permission the spoken invite needs. */
    private ActivityResultLauncher<String> voicePermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proximityPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityResultCallback(this, 0));
        voicePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new MainActivityResultCallback(this, 1));
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) { // a restored activity has sent its launch's deep link already
            pendingDeepLinkView = getIntent().getStringExtra(EXTRA_OPEN_VIEW);
        }

        // The loader serves src/main/assets under https://appassets.androidplatform.net/assets/,
        // and that domain is the one host both clients let through.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        LinkedHashSet<String> allowedHosts = new LinkedHashSet<>();
        allowedHosts.add(WebViewAssetLoader.DEFAULT_DOMAIN);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new AppWebViewClient(assetLoader, allowedHosts, this));
        webView.setWebChromeClient(new GeolocationChromeClient(allowedHosts));
        bridge = new WebAppBridge(this);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        webView.loadUrl(START_URL);

        // Once onCreate has returned: ask for background location when proximity is on and only
        // that is missing, and colour the status bar like the page's header.
        mainHandler.post(new MainActivityRunnable(this, 0));
        mainHandler.post(new MainActivityRunnable(this, 1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String view = intent.getStringExtra(EXTRA_OPEN_VIEW);
        if (view == null) {
            return;
        }
        pendingDeepLinkView = view;
        // A page that has finished loading gets no further onPageFinished, so it is sent now;
        // a page still loading gets it from AppWebViewClient.
        if (webView.getProgress() >= 100) {
            pendingDeepLinkView = null;
            dispatchDeepLinkToWeb(view);
        }
    }

    /** Hands a view name (customer-setup, book-table, track-order) to the page. */
    public void dispatchDeepLinkToWeb(String view) {
        webView.evaluateJavascript("window.onNativeDeepLink && window.onNativeDeepLink("
                + JSONObject.quote(view) + ");", null);
    }

    /** Hands the page the bridge's permission status JSON. Runs on the UI thread. */
    public void notifyWebPermissionsUpdated() {
        String status;
        try {
            status = bridge.getPermissionStatus();
        } catch (JSONException e) {
            return;
        }
        webView.evaluateJavascript("window.onNativePermissionsUpdated && window.onNativePermissionsUpdated("
                + status + ");", null);
    }

    /**
     * Steps through what is missing: location (with notifications from API 33), then the
     * notification permission alone, then background location, then the battery exemption.
     */
    public void startPermissionWizard() {
        boolean needsNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ProximityHelper.hasNotificationPermission(this);
        if (!ProximityHelper.hasFineLocation(this)) {
            String[] permissions = needsNotifications
                    ? new String[]{FINE, COARSE, NOTIFICATIONS}
                    : new String[]{FINE, COARSE};
            proximityPermissionLauncher.launch(permissions);
        } else if (needsNotifications) {
            voicePermissionLauncher.launch(NOTIFICATIONS);
        } else if (!ProximityHelper.hasBackgroundLocation(this)) {
            showBackgroundLocationDialog(this);
        } else {
            requestIgnoreBatteryOptimizationIfNeeded();
            notifyWebPermissionsUpdated();
        }
    }

    /** Does nothing when already exempt; else explains and asks in a dialog. */
    public void requestIgnoreBatteryOptimizationIfNeeded() {
        if (ProximityHelper.isBatteryOptimizationIgnored(this) || isFinishing()) {
            return;
        }
        MainActivityClickListener listener = new MainActivityClickListener(this, 1);
        new AlertDialog.Builder(this)
                .setTitle(R.string.battery_dialog_title)
                .setMessage(R.string.battery_dialog_message)
                .setPositiveButton(R.string.dialog_allow, listener)
                .setNegativeButton(R.string.dialog_later, listener)
                .show();
    }

    /** The device's auto-start screen where one is known, else the app's details screen. */
    public void openOemAutoStartSettingsScreen() {
        for (String[] screen : OEM_AUTO_START) {
            // Package visibility hides other vendors' apps from a lookup; an explicit start needs none.
            try {
                startActivity(new Intent().setComponent(new ComponentName(screen[0], screen[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Not on this device, or not exported to us: try the next one.
            }
        }
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** With proximity on, the background-location dialog below. */
    public static void proactiveRequestBackgroundProximity(MainActivity activity) {
        if (ProximityHelper.loadSettings(activity).enabled) {
            showBackgroundLocationDialog(activity);
        }
    }

    /**
     * With fine location granted, explains and asks for background location (API 29 and later;
     * before that fine location covers the background).
     */
    public static void showBackgroundLocationDialog(MainActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activity.isFinishing()
                || !ProximityHelper.hasFineLocation(activity)
                || ProximityHelper.hasBackgroundLocation(activity)) {
            return;
        }
        MainActivityClickListener listener = new MainActivityClickListener(activity, 0);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(R.string.permission_dialog_message)
                .setPositiveButton(R.string.dialog_allow, listener)
                .setNegativeButton(R.string.dialog_later, listener)
                .show();
    }

    /** The status bar takes the page header's colour. */
    public static void reflectCustomHeaderChrome(MainActivity activity) {
        activity.getWindow().setStatusBarColor(activity.getColor(R.color.header_background));
    }

    /**
     * Allow asks for background location alone (from API 30 the system shows its settings page);
     * its result comes back to onProximityPermissionsResult. Later only tells the page.
     */
    public static void onPermissionDialogClick(MainActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.proximityPermissionLauncher.launch(new String[]{BACKGROUND});
        } else {
            activity.notifyWebPermissionsUpdated();
        }
    }

    /** Allow asks the system to exempt the app from battery optimisation. */
    public static void onBatteryDialogClick(MainActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
        activity.notifyWebPermissionsUpdated();
    }

    /**
     * With fine location granted: the proximity service starts when the profile is enabled and
     * background location is asked next. Background location granted alone also (re)starts the
     * service, so its geofence is registered. The page is told either way.
     */
    public static void onProximityPermissionsResult(MainActivity activity, Map result) {
        boolean fineGranted = Boolean.TRUE.equals(result.get(FINE));
        boolean backgroundGranted = Boolean.TRUE.equals(result.get(BACKGROUND));
        if ((fineGranted || backgroundGranted) && ProximityHelper.loadSettings(activity).enabled) {
            ProximityNotifier.startProximityService(activity);
        }
        if (fineGranted) {
            proactiveRequestBackgroundProximity(activity);
        }
        activity.notifyWebPermissionsUpdated();
    }

    /** Granted, the invite channels are made so the spoken invite can sound; the page is told. */
    public static void onVoiceAssistantPermissionResult(MainActivity activity, Boolean granted) {
        if (Boolean.TRUE.equals(granted)) {
            ProximityNotifier.createNotificationChannels(activity);
        }
        activity.notifyWebPermissionsUpdated();
    }
}
