package app.ui;

import android.widget.Toast;

import app.media.MediaUtils;

import br.com.lorvevo.m3uplayer.PreviewActivity;

public final class PreviewErrorHandler implements r.L_2 {
    public final PreviewActivity activity;

    public PreviewErrorHandler(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void E(r.H error) {
        PreviewActivity activity = this.activity;
        // If the player can retry as HLS, the error is considered handled and no toast is shown.
        if (MediaUtils.fallbackToHlsOnError(activity.player, error)) {
            return;
        }
        Toast.makeText(activity, "Não foi possível carregar a pré-visualização deste canal.", Toast.LENGTH_LONG).show();
    }
}
