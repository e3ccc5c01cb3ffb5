package app.ui;

import android.os.Handler;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.PlayerActivity;

public final class PlayerEventListener implements Player.Listener {
  public final PlayerActivity player;

  public PlayerEventListener(PlayerActivity ownerActivity) {
    player = ownerActivity;
  }

  @Override
  public final void onPlayerError(PlaybackException ex) {
    PlayerActivity activity = player;
    // When the HLS fallback takes the error, there is no retry and no toast.
    if(MediaUtils.fallbackToHlsOnError(activity.player, ex)) {
      return;
    }
    // Live streams retry transient network and parsing errors a few times.
    if(activity.currentChannel != null && activity.currentChannel.isLive() && activity.retryCount < 3) {
      switch(ex.errorCode) {
        case 1002:
        case 2000:
        case 2001:
        case 2002:
        case 2003:
        case 2004:
        case 3001:
        // Linear backoff: retries 1, 2 and 3 wait 1 s, 2 s and 3 s. After the third, the error
        // falls through to the toast.
        case 3002: {
          activity.retryCount = activity.retryCount + 1;
          activity.uiHandler.removeCallbacks(activity.loadTask);
          activity.uiHandler.postDelayed(activity.loadTask, ((long)activity.retryCount) * 1000L);
          return;
        }
      }
    }

    Toast.makeText(activity, "Não foi possível reproduzir este conteúdo. A fonte pode estar indisponível ou usar um formato incompatível.", 1).show();
  }

  @Override
  public final void onIsPlayingChanged(boolean z) {
    PlayerActivity activity = player;
    Handler handler = activity.uiHandler;
    // Always cancelled first. It is re-armed for 5 s only while z is true on on-demand content; z
    // false saves the position instead.
    handler.removeCallbacks(activity.keyInputHandler);
    if(z) {
      Channel channel = activity.currentChannel;
      if(channel != null && channel.isOnDemand()) {
        activity.uiHandler.postDelayed(activity.keyInputHandler, 5000L);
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
  public final void onPlaybackStateChanged(int v) {
    PlayerActivity activity = player;
    Handler handler = activity.uiHandler;
    // Every state change cancels the pending task. Only state 3 re-arms it, for 15 s.
    handler.removeCallbacks(activity.pendingLoadTask);
    if(v == 3) {
      activity.uiHandler.postDelayed(activity.pendingLoadTask, 15000L);
    }

    if(v == 4 && activity.currentChannel != null && activity.currentChannel.isOnDemand()) {
      activity.saveWatchProgress(activity.player.getDuration(), activity.player.getDuration());
      Channel channel = activity.currentChannel;
      // The next episode is looked up only for series with a title and non-negative season and
      // episode.
      if(channel != null && "series".equals(channel.getType()) && channel.seriesTitle != null && !channel.seriesTitle.isEmpty() && channel.season >= 0 && channel.episode >= 0) {
        BackgroundExecutor.submit(new NextEpisodeLoader(activity, channel, 1));
      }
    }
  }
}
