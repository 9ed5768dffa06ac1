/*
 * Static helpers that make the invite overlay show over the lock screen and turn the screen on,
 * using the Activity methods available from API 27.
 */
package app.proximity;

import com.peltefen.cafe.ProximityInviteOverlayActivity;

public abstract class OverlayScreenFlags {
    public static void enableShowWhenLocked(ProximityInviteOverlayActivity proximityInviteOverlayActivity) {
        proximityInviteOverlayActivity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(ProximityInviteOverlayActivity proximityInviteOverlayActivity) {
        proximityInviteOverlayActivity.setTurnScreenOn(true);
    }
}
