/*
 * Draws the proximity invite over other apps. ProximityNotifier posts showOverlay to handler (the
 * main looper) when drawing over apps is allowed. The card is the proximity_invite_overlay layout,
 * added through WindowManager as a TYPE_APPLICATION_OVERLAY window; at most one is shown, and a
 * new invite replaces the one still open. Its order and book buttons open MainActivity on the
 * customer-setup and book-table views, and every button closes the card.
 * ProximityInviteOverlayActivity binds the same layout through bindTexts and openView.
 */
package app.proximity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.peltefen.cafe.MainActivity;
import com.peltefen.cafe.R;

public final class InviteOverlayHelper {
    /** The main-thread handler: windows are added and removed on the main looper only. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** The card on screen, or null; touched on the main thread only. */
    private static View currentView;

    private InviteOverlayHelper() {
    }

    /**
     * Shows the invite over other apps, replacing one that is still open. A window the system
     * refuses (drawing over apps not allowed) is dropped silently.
     */
    public static void showOverlay(Context context, CreativeInvitePayload payload) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        hideOverlay(windowManager);

        final View view = LayoutInflater.from(appContext).inflate(R.layout.proximity_invite_overlay, null);
        bindTexts(view, payload.title, payload.body, payload.bonusHook, payload.radarBadge, payload.vipBadge, payload.distLabel);
        bindButton(view, R.id.invite_order, payload.orderBtn, v -> {
            openView(appContext, "customer-setup");
            hideOverlay(windowManager);
        });
        bindButton(view, R.id.invite_book, payload.bookBtn, v -> {
            openView(appContext, "book-table");
            hideOverlay(windowManager);
        });
        bindButton(view, R.id.invite_later, payload.laterBtn, v -> hideOverlay(windowManager));

        // Full width at the top of the screen; it takes touches on itself only, so the app below
        // stays usable.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        try {
            windowManager.addView(view, params);
            currentView = view;
        } catch (RuntimeException refused) {
            currentView = null;
        }
    }

    /**
     * Puts the invite texts into the card's views; a blank hook or badge hides its view.
     */
    public static void bindTexts(View root, String title, String body, String hook, String radar, String vip, String dist) {
        setText(root, R.id.invite_title, title);
        setText(root, R.id.invite_body, body);
        setText(root, R.id.invite_hook, hook);
        setText(root, R.id.invite_radar, radar);
        setText(root, R.id.invite_vip, vip);
        setText(root, R.id.invite_dist, dist);
    }

    /** Opens MainActivity on a web view of the app (customer-setup or book-table). */
    public static void openView(Context context, String view) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("extra_open_view", view);
        context.startActivity(intent);
    }

    private static void setText(View root, int id, String text) {
        TextView textView = root.findViewById(id);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0 ? View.GONE : View.VISIBLE);
    }

    private static void bindButton(View root, int id, String label, View.OnClickListener onClick) {
        Button button = root.findViewById(id);
        // A payload without a label keeps the layout's default text.
        if (!TextUtils.isEmpty(label)) {
            button.setText(label);
        }
        button.setOnClickListener(onClick);
    }

    private static void hideOverlay(WindowManager windowManager) {
        View view = currentView;
        currentView = null;
        if (view != null) {
            try {
                windowManager.removeView(view);
            } catch (RuntimeException alreadyGone) {
            }
        }
    }
}
