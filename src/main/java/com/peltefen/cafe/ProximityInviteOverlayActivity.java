/*
 * The invite as a screen of its own: the invite notification's tap and full-screen intent open
 * it. It shows over the lock screen and turns the screen on (API 27+), binds the texts the
 * notifier put in its extras into the same card the over-apps overlay uses, and offers the same
 * three buttons: order and book open MainActivity on their views, later just closes.
 */
package com.peltefen.cafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.proximity.InviteOverlayHelper;
import app.proximity.OverlayScreenFlags;

public final class ProximityInviteOverlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            OverlayScreenFlags.enableShowWhenLocked(this);
            OverlayScreenFlags.enableTurnScreenOn(this);
        }
        setContentView(R.layout.proximity_invite_overlay);
        bind(getIntent());
        findViewById(R.id.invite_order).setOnClickListener(v -> open("customer-setup"));
        findViewById(R.id.invite_book).setOnClickListener(v -> open("book-table"));
        findViewById(R.id.invite_later).setOnClickListener(v -> finish());
    }

    /** The activity is singleTop: a newer invite arriving while it is open replaces the texts. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        int meters = intent.getIntExtra("extra_dist_meters", -1);
        String dist = meters >= 0 ? getString(R.string.overlay_distance_meters, meters) : null;
        View root = findViewById(android.R.id.content);
        InviteOverlayHelper.bindTexts(root,
                intent.getStringExtra("extra_title"),
                intent.getStringExtra("extra_body"),
                intent.getStringExtra("extra_hook"),
                intent.getStringExtra("extra_radar"),
                intent.getStringExtra("extra_vip"),
                dist);
    }

    private void open(String view) {
        InviteOverlayHelper.openView(this, view);
        finish();
    }
}
