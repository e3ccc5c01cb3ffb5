/*
 * Player.Listener for the ChannelPlayerView preview. It shows the error line and retry button when
 * the HLS fallback does not handle a playback error, and it drives the view's usage timer from the
 * playing state. The first time playback starts with a channel set, it runs the start-of-playback
 * work and sets the view's started flag so the work does not repeat.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.dispatch.ChannelProvider;
import app.dispatch.JobTask;
import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;

public final class PlayerStateListener implements Player.Listener {
    public final ChannelPlayerView owner;

    public PlayerStateListener(ChannelPlayerView owner) {
        this.owner = owner;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        ChannelPlayerView view = this.owner;
        // When fallbackToHlsOnError returns true, the error was handled there and nothing is
        // shown.
        if (!MediaUtils.fallbackToHlsOnError(view.player, error)) {
            TextView errorText = view.errorText;
            errorText.setText("Não foi possível abrir este canal. Tente novamente ou escolha outro.");
            errorText.setVisibility(View.VISIBLE);
            view.retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        ChannelPlayerView view = this.owner;
        if (isPlaying) {
            view.timeout.scheduleReminder();
            if (!view.started) {
                Channel channel = view.channel;
                if (channel != null) {
                    view.started = true;
                    ChannelProvider host = view.host;
                    host.getClass();
                    boolean live = channel.isLive();
                    MainActivity activity = (MainActivity) host.activity;
                    // Live channels skip JobTask mode 15 on the I/O executor, but
                    // scheduleSilentSync runs for live and non-live channels alike.
                    if (!live) {
                        activity.ioExecutor.execute(new JobTask(host, channel, 15));
                    }

                    activity.scheduleSilentSync();
                }
            }

        } else {
            // Pausing, buffering and stopping all arrive here as false: usage is recorded and the
            // pending reminder is removed.
            TrialUsageTimer timer = view.timeout;
            timer.recordUsage();
            timer.handler.removeCallbacks(timer.reminderRunnable);
        }
    }
}
