/*
 * Handles the preview screen's buttons, with the action id choosing the behavior: 0 opens the full
 * player, 1 submits a background JobTask with the channel key, 2 and 3 step to the previous or
 * next channel, and any other id closes the screen.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.PlayerActivity;
import br.com.lorvevo.m3uplayer.PreviewActivity;

import java.util.ArrayList;

final public class PreviewActivityClickListener implements View.OnClickListener {
  public final PreviewActivity activity;
  public final int action;

  public PreviewActivityClickListener(PreviewActivity activity, int action) {
      this.action = action;
      this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
      switch (this.action) {
          case 0:
              // With no channel, actions 0 and 1 do nothing.
              if(activity.channel != null) {
                  Intent intent = new Intent(activity, PlayerActivity.class);
                  intent.putExtra("content_id", activity.channel.key);
                  intent.putStringArrayListExtra("live_ids", new ArrayList<>(activity.liveIds));
                  intent.putExtra("from_preview", true);
                  // A resume position is passed only for content that is not live, and it is
                  // clamped at 0.
                  if(activity.player != null && !activity.channel.isLive()) {
                      intent.putExtra("start_position", Math.max(0L, activity.player.getCurrentPosition()));
                  }

                  // The preview player is detached, released and nulled before PlayerActivity
                  // starts, so nothing here holds it afterwards.
                  if(activity.player != null) {
                      activity.playerView.setPlayer(null);
                      activity.player.release();
                      activity.player = null;
                  }
                  activity.startActivity(intent);
                  return;
              }
              return;
          case 1:
              if(activity.channel != null) {
                  BackgroundExecutor.submit(new JobTask(activity, activity.channel.key, 19));
                  return;
              }
              return;
          case 2: {
              activity.switchChannel(-1);
              return;
          }
          case 3: {
              activity.switchChannel(1);
              return;
          }
          default:
              activity.finish();
              return;
      }
  }
}
