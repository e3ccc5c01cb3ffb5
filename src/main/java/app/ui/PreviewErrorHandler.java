/*
 * Handles preview playback errors. It first lets MediaUtils retry the player as HLS, and shows a
 * long toast only when that fallback does not take over.
 */
package app.ui;

import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.media.MediaUtils;

import br.com.lorvevo.m3uplayer.PreviewActivity;

public final class PreviewErrorHandler implements Player.Listener {
    public final PreviewActivity activity;

    public PreviewErrorHandler(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        PreviewActivity activity = this.activity;
        // A true result means the fallback handled the error, so no toast is shown.
        if (MediaUtils.fallbackToHlsOnError(activity.player, error)) {
            return;
        }
        Toast.makeText(activity, "Não foi possível carregar a pré-visualização deste canal.", Toast.LENGTH_LONG).show();
    }
}
