/*
 * Frees a voice player that failed, under the same Companion lock and same-player check as on
 * completion. Returning true marks the error as handled, so MediaPlayer does not also call its
 * completion listener.
 */
package app.proximity;

import android.media.MediaPlayer;

import com.peltefen.cafe.ProximityBackgroundService;

public final class VoicePlayerErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        synchronized (ProximityBackgroundService.Companion) {
            try {
                mediaPlayer.release();
            } catch (Exception unused) {
            }
            if (ProximityBackgroundService.activeVoicePlayer == mediaPlayer) {
                ProximityBackgroundService.activeVoicePlayer = null;
            }
        }
        return true;
    }
}
