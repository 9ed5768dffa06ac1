/*
 * Sends a test invite from the page: starts ProximityBackgroundService with ACTION_TRIGGER_TEST
 * and the title, body and bonus hook as the extras "title", "body" and "hook" that the service
 * reads. The service shows the invite the way a real one is shown and stops again when tracking
 * is off. kind is the page's request code (1, the only one sent today) and selects nothing else.
 */
package ui;

import android.content.Intent;

import com.peltefen.cafe.MainActivity;
import com.peltefen.cafe.ProximityBackgroundService;

public final class TestOverlayRunnable implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String body;
    public final String bonusHook;
    public final int kind;

    public TestOverlayRunnable(MainActivity activity, String title, String body, String bonusHook, int kind) {
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.bonusHook = bonusHook;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity, ProximityBackgroundService.class);
        intent.setAction(ProximityBackgroundService.ACTION_TRIGGER_TEST);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("hook", bonusHook);
        // A plain start: the test action never enters the foreground. The activity is in front,
        // so the start is allowed; a refusal is ignored.
        try {
            activity.startService(intent);
        } catch (Exception ignored) {
        }
    }
}
