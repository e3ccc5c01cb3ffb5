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
            case 0 -> { ChannelPlayerView panel = this.holder;
                ChannelProvider instance = this.host;
                Channel preview = panel.channel;
                if (preview != null)
                {
                    MainActivity ctx = (MainActivity) instance.activity;
                    // Users who are signed out or expired are sent to the account screen instead
                    // of playback.
                    if (ctx.isNotSignedIn || ctx.isExpired) { ctx.openAccount(); return; }
                    else
                    {
                        ctx.lastOpenedId = preview.key;
                        Intent intent = new Intent(ctx, PlayerActivity.class);
                        intent.putExtra("content_id", preview.key);
                        intent.putExtra("from_preview", true);
                        intent.putExtra("from_live_catalog", true);
                        // A copy, so later changes to liveChannelIds do not alter the extras.
                        intent.putStringArrayListExtra("live_ids", new ArrayList<>(MainActivity.liveChannelIds));
                        ChannelPlayerView holder = ctx.detailPanel;
                        // playWhenReady is taken from the player before release() runs, and the
                        // preview is released before the full player starts.
                        if (holder.player != null) { holder.playWhenReady = holder.player.getPlayWhenReady(); }
                        holder.active = false;
                        holder.release();
                        // Request code 51 identifies this launch when the result comes back to
                        // MainActivity.
                        ctx.startActivityForResult(intent, 51);
                        return;
                    }
                }
                return;
            }
            default -> { Channel item = this.holder.channel;
                if (item != null)
                {
                    MainActivity fragment = (MainActivity) this.host.activity;
                    // Runs on ioExecutor, not on the click thread.
                    fragment.ioExecutor.execute(new JobTask(fragment, item, 10));
                    return;
                }
                return;
            }
        }
    }
}
