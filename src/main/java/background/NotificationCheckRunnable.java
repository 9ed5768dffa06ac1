/*
 * The page's "check now": runs a forced background sync (offers and customer notifications, quiet
 * hours ignored) on the thread that runs it, which WebAppBridge makes a new one, then posts
 * MainActivityRunnable with doneAction to the UI thread; 9 has no case of its own there, so it
 * tells the page the new state, lastSyncMs included.
 */
package background;

import android.content.Context;

import app.proximity.BackgroundSyncKt;
import app.proximity.MainActivityRunnable;

import com.peltefen.cafe.MainActivity;

public final class NotificationCheckRunnable implements Runnable {
    public final Context appContext;
    public final int doneAction;
    public final MainActivity activity;

    public NotificationCheckRunnable(Context appContext, int doneAction, MainActivity activity) {
        this.appContext = appContext;
        this.doneAction = doneAction;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            BackgroundSyncKt.runBackgroundSync(appContext, true);
        } catch (Exception ignored) {
        }
        activity.runOnUiThread(new MainActivityRunnable(activity, doneAction));
    }
}
