/*
 * Handles taps on the live-channel preview panel. Mode 0 hands the previewed channel to
 * PlayerActivity, and any other mode queues background job kind 10 for it on MainActivity's I/O
 * executor. Both read the channel from holder at tap time, do nothing when it is null, and cast
 * host's activity to MainActivity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import app.dispatch.ChannelProvider;
import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlayerActivity;

/** Click actions of the channel preview panel. */
public final class PreviewClickListener implements View.OnClickListener
{
    /**
     * 0 opens the preview in PlayerActivity. Any other value queues JobTask kind 10 for the
     * previewed channel.
     */
    public final int mode;
    public final ChannelPlayerView holder;
    public final ChannelProvider host;

    public PreviewClickListener(ChannelPlayerView holder, ChannelProvider host, int mode)
    {
        this.mode = mode;
        this.holder = holder;
        this.host = host;
    }

    @Override
    public void onClick(View view)
    {
        switch (mode)
        {
            case 0 -> { Channel preview = this.holder.channel;
                if (preview != null)
                {
                    MainActivity ctx = (MainActivity) this.host.activity;
                    // A signed-out or expired account is sent to the account screen, and nothing
                    // plays.
                    if (ctx.isNotSignedIn || ctx.isExpired) { ctx.openAccount(); return; }
                    else
                    {
                        ctx.lastOpenedId = preview.key;
                        Intent intent = new Intent(ctx, PlayerActivity.class);
                        intent.putExtra("content_id", preview.key);
                        intent.putExtra("from_preview", true);
                        intent.putExtra("from_live_catalog", true);
                        // The static id list is copied into a new ArrayList, the type this extra
                        // takes, which captures the ids as they are at tap time.
                        intent.putStringArrayListExtra("live_ids", new ArrayList<>(MainActivity.liveChannelIds));
                        ChannelPlayerView previewCard = ctx.previewCard;
                        // playWhenReady is read from the card's player while it still exists. The
                        // card is then marked inactive and its player released before
                        // PlayerActivity starts.
                        if (previewCard.player != null) { previewCard.playWhenReady = previewCard.player.getPlayWhenReady(); }
                        previewCard.active = false;
                        previewCard.release();
                        // The result comes back to MainActivity's onActivityResult under
                        // REQUEST_PLAYER.
                        ctx.startActivityForResult(intent, MainActivity.REQUEST_PLAYER);
                        return;
                    }
                }
                return;
            }
            default -> { Channel item = this.holder.channel;
                if (item != null)
                {
                    MainActivity mainActivity = (MainActivity) this.host.activity;
                    mainActivity.ioExecutor.execute(new JobTask(mainActivity, item, 10));
                    return;
                }
                return;
            }
        }
    }
}
