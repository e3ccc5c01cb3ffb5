/*
 * Handles clicks on the player screen, with one action per button: previous or next channel, play
 * or pause, return to MainActivity, queue a background job for the current channel, fullscreen,
 * rotation, and by default showing or hiding the controls.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import androidx.media3.common.Player;

import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlayerActivity;

public final class PlayerControlClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;

    public PlayerControlClickListener(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.switchChannel(-1);
                activity.showControls(false);
                return;
            }
            case 1: {
                Player player = activity.player;
                // With no player the click does nothing, not even showing the controls.
                if (player != null) {
                    if (player.isPlaying()) {
                        activity.player.pause();
                    } else {
                        activity.player.play();
                    }

                    // The label is refreshed right after the toggle so that it matches the new
                    // playing state.
                    activity.updatePlayPauseLabel();
                    activity.showControls(true);
                }
                return;
            }
            case 2: {
                activity.switchChannel(1);
                activity.showControls(false);
                return;
            }
            case 3: {
                // The position is saved before MainActivity is started, so it is written before
                // this activity finishes.
                activity.savePosition();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(603979776);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            case 4: {
                Channel channel = activity.currentChannel;
                if (channel != null) {
                    // The job receives only the channel key; with no current channel the click is
                    // ignored.
                    BackgroundExecutor.execute(new JobTask(activity, channel.key, 17));
                }

                return;
            }
            case 5: {
                activity.toggleFullscreen();
                activity.showControls(true);
                return;
            }
            case 6:
                // On TV devices the rotation is skipped and the click only shows the controls.
                // Otherwise one orientation is requested when the current configuration reports 2
                // and another in every other case, and only the second also turns fullscreen on.
                if (!activity.isTv) {
                    if (activity.getResources().getConfiguration().orientation == 2) {
                        activity.setRequestedOrientation(7);
                    } else {
                        activity.setRequestedOrientation(6);
                        activity.setFullscreen(true);
                    }
                }

                activity.showControls(true);
                return;
            // Any other action shows or hides the controls, depending on controlsVisible.
            default:
                if (activity.controlsVisible) {
                    activity.hideControls();
                } else {
                    activity.showControls(false);
                }

        }
    }
}
