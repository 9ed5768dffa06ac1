/*
 * Frees a finished voice player. The release and the clearing of the shared activeVoicePlayer run
 * under the Companion lock. The field is cleared only if it still holds this player, so a newer
 * player started since is kept.
 */
package app.proximity;

import android.media.MediaPlayer;

import com.peltefen.cafe.ProximityBackgroundService;

public final class VoicePlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (ProximityBackgroundService.Companion) {
            try {
                mediaPlayer.release();
            } catch (Exception unused) {
            }
            if (ProximityBackgroundService.activeVoicePlayer == mediaPlayer) {
                ProximityBackgroundService.activeVoicePlayer = null;
            }
        }
    }
}
