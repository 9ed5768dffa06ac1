/*
 * Runs one of several MainActivity actions chosen by an integer code, so a single Runnable class
 * serves every post to the UI thread or handler. Codes 0 to 5 each map to one action. Any other
 * code falls to the default, which only tells the web page that permissions changed.
 */
package app.proximity;

import android.content.Intent;

import com.peltefen.cafe.MainActivity;
import com.peltefen.cafe.ProximityBackgroundService;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.proactiveRequestBackgroundProximity(this.activity);
                return;
            case 1:
                MainActivity.reflectCustomHeaderChrome(this.activity);
                return;
            case 2:
                MainActivity mainActivity = this.activity;
                // checkNotNullParameter throws if the captured activity is null; the same check
                // guards every case below.
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.requestIgnoreBatteryOptimizationIfNeeded();
                // After the battery request, code 6 is posted 600 ms later. Having no case of its
                // own, it takes the default branch and refreshes the web page's permission state.
                mainActivity.mainHandler.postDelayed(new MainActivityRunnable(mainActivity, 6), 600L);
                return;
            case 3:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                Intent intent = new Intent(this.activity, ProximityBackgroundService.class);
                intent.setAction(ProximityBackgroundService.ACTION_STOP);
                // A failure to start the service is swallowed so the web page is still notified
                // below.
                try {
                    this.activity.startService(intent);
                } catch (Exception ignored) {
                }
                this.activity.notifyWebPermissionsUpdated();
                return;
            case 4:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                this.activity.startPermissionWizard();
                return;
            case 5:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                this.activity.openOemAutoStartSettingsScreen();
                return;
            default:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                this.activity.notifyWebPermissionsUpdated();
                return;
        }
    }
}
