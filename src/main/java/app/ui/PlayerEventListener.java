/*
 * Handles Media3 player callbacks for PlayerActivity, scheduling work on its uiHandler with the
 * loadTask, positionSaveTask and pendingLoadTask runnables. An error first tries an HLS fallback,
 * then timed retries for live content, then a toast. Play state drives the periodic position saves
 * and the control auto-hide. When on-demand content ends, full progress is saved, and series
 * episodes start a background next-episode load.
 */
package app.ui;

import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.PlayerActivity;

public final class PlayerEventListener implements Player.Listener {
  public final PlayerActivity activity;

  public PlayerEventListener(PlayerActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPlayerError(PlaybackException ex) {
    PlayerActivity activity = this.activity;
    // When the fallback takes the error, neither a retry nor a toast follows.
    if(MediaUtils.fallbackToHlsOnError(activity.player, ex)) {
      return;
    }
    // Live streams retry transient network and parsing errors a few times.
    if(activity.currentChannel != null && activity.currentChannel.isLive() && activity.retryCount < 3) {
      switch(ex.errorCode) {
        case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
        case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
        case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
        case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
        case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
        case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
        case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
        case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED: {
          activity.retryCount = activity.retryCount + 1;
          // Removed first so only one reload is ever pending.
          activity.uiHandler.removeCallbacks(activity.loadTask);
          activity.uiHandler.postDelayed(activity.loadTask, activity.retryCount * 1000L);
          return;
        }
      }
    }

    Toast.makeText(activity, "Não foi possível reproduzir este conteúdo. A fonte pode estar indisponível ou usar um formato incompatível.", Toast.LENGTH_LONG).show();
  }

  @Override
  public final void onIsPlayingChanged(boolean isPlaying) {
    PlayerActivity activity = this.activity;
    // Always cancelled first. It is re-armed for 5 s only while isPlaying is true on on-demand
    // content; isPlaying false saves the position instead.
    activity.uiHandler.removeCallbacks(activity.positionSaveTask);
    if(isPlaying) {
      Channel channel = activity.currentChannel;
      if(channel != null && channel.isOnDemand()) {
        activity.uiHandler.postDelayed(activity.positionSaveTask, 5000L);
      }
    }
    else {
      activity.savePosition();
    }

    activity.updatePlayPauseLabel();
    // Visible controls re-arm their auto-hide, which only runs while playing.
    if(activity.controlsVisible) {
      activity.scheduleHideControls();
    }
  }

  @Override
  public final void onPlaybackStateChanged(int playbackState) {
    PlayerActivity activity = this.activity;
    // Every state change cancels pendingLoadTask. It is re-armed for 15 s only on STATE_READY, so
    // it runs only if no other state change arrives within 15 s of becoming ready.
    activity.uiHandler.removeCallbacks(activity.pendingLoadTask);
    if(playbackState == Player.STATE_READY) {
      activity.uiHandler.postDelayed(activity.pendingLoadTask, 15000L);
    }

    if(playbackState == Player.STATE_ENDED && activity.currentChannel != null && activity.currentChannel.isOnDemand()) {
      // The duration is passed as both position and total, marking the item as fully watched.
      activity.saveWatchProgress(activity.player.getDuration(), activity.player.getDuration());
      Channel channel = activity.currentChannel;
      // A blank series title, or a negative season or episode, skips the next-episode lookup.
      if(channel != null && "series".equals(channel.getType()) && channel.seriesTitle != null && !channel.seriesTitle.isEmpty() && channel.season >= 0 && channel.episode >= 0) {
        BackgroundExecutor.submit(new NextEpisodeLoader(activity, channel, 1));
      }
    }
  }
}
