/*
 * Exposes native functions to the web page as JavaScript interface methods. They report permission
 * state, save the proximity profile sent as JSON, and ask MainActivity to run permission, battery,
 * service and overlay actions. WebView calls these methods off the UI thread, so each UI action is
 * posted through runOnUiThread. syncProximityProfile writes hb_proximity_native_prefs and hands
 * the rebuilt ProximityProfile to ApplyProfileRunnable.
 */
package app.proximity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import background.NotificationCheckRunnable;

import com.peltefen.cafe.MainActivity;
import com.peltefen.cafe.ProximityBackgroundService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import ui.ApplyProfileRunnable;
import ui.TestOverlayRunnable;

public final class WebAppBridge {
    public final MainActivity activity;

    public WebAppBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final void checkBackgroundNotificationsNow() {
        Context applicationContext = this.activity.getApplicationContext();
        // The check runs on a new thread with the application context, so the bridge call returns
        // at once; 9 is passed to NotificationCheckRunnable as is.
        new Thread(new NotificationCheckRunnable(applicationContext, 9, this.activity)).start();
    }

    @JavascriptInterface
    public final String getPermissionStatus() throws JSONException {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "context");
        JSONObject status = new JSONObject();
        ProximityProfile profile = ProximityHelper.loadSettings(mainActivity);
        status.put("location", ProximityHelper.hasFineLocation(mainActivity));
        status.put("backgroundLocation", ProximityHelper.hasBackgroundLocation(mainActivity));
        status.put("notifications", ProximityHelper.hasNotificationPermission(mainActivity));
        status.put("overlay", Settings.canDrawOverlays(mainActivity));
        status.put("batteryExempt", ProximityHelper.isBatteryOptimizationIgnored(mainActivity));
        status.put("serviceRunning", ProximityBackgroundService.isRunning);
        status.put("lastSyncMs", mainActivity.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE).getLong("lastSyncMs", 0L));
        status.put("customerPhoneSynced", !StringsKt.isBlank(profile.customerPhone));
        String result = status.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    @JavascriptInterface
    public final boolean isNativeAndroid() {
        return true;
    }

    @JavascriptInterface
    public final void openOemAutoStartSettings() {
        MainActivity mainActivity = this.activity;
        // Code 5 opens the device-specific auto-start settings. The codes 4, 2 and 3 below start
        // the permission wizard, request the battery exemption and stop the service.
        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 5));
    }

    @JavascriptInterface
    public final void requestAllBackgroundPermissions() {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 4));
    }

    @JavascriptInterface
    public final void requestBatteryExemption() {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 2));
    }

    @JavascriptInterface
    public final void stopBackgroundService() {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 3));
    }

    @JavascriptInterface
    public final void syncProximityProfile(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        MainActivity mainActivity = this.activity;
        ProximityProfile previous = ProximityHelper.loadSettings(mainActivity);
        JSONObject payload = new JSONObject(json);
        ProximityProfile stored = ProximityHelper.loadSettings(mainActivity);
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE);
        boolean explicitLogout = payload.optBoolean("explicitLogout", false);
        boolean configSynced = payload.optBoolean("configSynced", false);
        boolean coordsSynced = sharedPreferences.getBoolean("cafeCoordsSyncedFromRemote", false);
        double optLat = payload.optDouble("cafeLat", stored.cafeLat);
        double optLng = payload.optDouble("cafeLng", stored.cafeLng);
        // Both coordinates must lie within 0.0001 of the fixed pair. A missing key falls back to
        // the stored coordinate, so a payload without coordinates also counts as default when the
        // stored ones equal the pair.
        boolean defaultCoords = Math.abs(optLat - 36.8065d) < 0.0001d && Math.abs(optLng - 10.1815d) < 0.0001d;
        // Keep the stored cafe settings when synced coordinates exist and only the default coordinates arrive
        boolean keepStored = coordsSynced && !configSynced && defaultCoords;
        String phone = StringsKt.trim(payload.optString("customerPhone", "")).toString();
        String name = StringsKt.trim(payload.optString("customerName", "")).toString();
        int points = payload.optInt("customerPoints", 0);
        String customerPhone;
        if (explicitLogout) {
            customerPhone = "";
        } else if (phone.length() == 0) {
            customerPhone = stored.customerPhone;
        } else {
            customerPhone = phone;
        }
        String customerName;
        if (explicitLogout) {
            customerName = "";
        } else if (name.length() == 0) {
            customerName = stored.customerName;
        } else {
            customerName = name;
        }
        int customerPoints;
        if (explicitLogout) {
            customerPoints = 0;
        } else if (phone.length() <= 0 && points <= 0) {
            customerPoints = stored.customerPoints;
        } else {
            customerPoints = points;
        }
        // With keepStored, for example synced coordinates on record, configSynced false and the
        // pair arriving, enabled, coordinates, radius, cooldown, daily offer and custom message
        // all stay as stored.
        boolean enabled = keepStored ? stored.enabled : payload.optBoolean("enabled", stored.enabled);
        double cafeLat = keepStored ? stored.cafeLat : optLat;
        double cafeLng = keepStored ? stored.cafeLng : optLng;
        // Radius and cooldown are clamped with coerceIn to the bounds 50 to 5000 and 0 to 72.
        int radiusMeters = keepStored ? stored.radiusMeters : RangesKt.coerceIn(payload.optInt("radiusMeters", stored.radiusMeters), 50, 5000);
        int cooldownHours = keepStored ? stored.cooldownHours : RangesKt.coerceIn(payload.optInt("cooldownHours", stored.cooldownHours), 0, 72);
        boolean showDailyOffer = keepStored ? stored.showDailyOffer : payload.optBoolean("showDailyOffer", stored.showDailyOffer);
        String customMessage = keepStored ? stored.customMessage : payload.optString("customMessage", stored.customMessage);
        String deviceId = payload.optString("deviceId", "");
        // A blank incoming deviceId is replaced by the stored one; the same
        // test on lang falls back to "ar" below.
        if (StringsKt.isBlank(deviceId)) {
            deviceId = stored.deviceId;
        }
        String bonusHook = payload.optString("bonusHook", stored.bonusHook);
        String lang = payload.optString("lang", stored.lang);
        if (StringsKt.isBlank(lang)) {
            lang = "ar";
        }
        ProximityProfile proximityProfile = new ProximityProfile(enabled, cafeLat, cafeLng, radiusMeters, cooldownHours, showDailyOffer, customMessage, deviceId, customerName, customerPhone, customerPoints, bonusHook, lang);
        SharedPreferences.Editor edit = sharedPreferences.edit().putBoolean("enabled", enabled).putString("cafeLat", String.valueOf(cafeLat)).putString("cafeLng", String.valueOf(cafeLng)).putInt("radiusMeters", radiusMeters).putInt("cooldownHours", cooldownHours).putBoolean("showDailyOffer", showDailyOffer).putString("customMessage", customMessage).putString("deviceId", deviceId).putString("customerName", customerName).putString("customerPhone", customerPhone).putInt("customerPoints", customerPoints).putString("bonusHook", bonusHook).putString("lang", lang);
        // This method only sets the remote-sync flag and never clears it, so once a payload sends
        // configSynced the default-coordinate guard stays armed.
        if (configSynced) {
            edit.putBoolean("cafeCoordsSyncedFromRemote", true);
        }
        if (explicitLogout) {
            edit.remove("habitJson");
        } else if (payload.has("habit") && !payload.isNull("habit")) {
            JSONObject habit = payload.optJSONObject("habit");
            if (habit != null) {
                edit.putString("habitJson", habit.toString());
            }
        }
        // apply() writes asynchronously, so the ProximityProfile built above, not the preferences,
        // is what gets applied next.
        edit.apply();
        // previous was loaded before anything was written, so this compares the new phone with the
        // phone as it stood before this call.
        boolean phoneChanged = !StringsKt.isBlank(customerPhone) && !customerPhone.equals(previous.customerPhone);
        mainActivity.runOnUiThread(new ApplyProfileRunnable(phoneChanged, mainActivity, proximityProfile));
    }

    @JavascriptInterface
    public final void triggerTestOverlay(String title, String body, String bonusHook, String distLabel) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(bonusHook, "bonusHook");
        Intrinsics.checkNotNullParameter(distLabel, "distLabel");
        MainActivity mainActivity = this.activity;
        // Builds the overlay on the UI thread from title, body and bonusHook.
        mainActivity.runOnUiThread(new TestOverlayRunnable(mainActivity, title, body, bonusHook, 1));
    }
}
