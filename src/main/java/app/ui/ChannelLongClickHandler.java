/*
 * Long-click listener whose target and payload types depend on action. Action 0 takes an adapter
 * and view holder and opens the category fix for the bound channel. Action 1 takes the activity
 * and a playlist and shows list options. Action 2 takes the activity and a channel and opens the
 * category fix. Any other action queues JobTask kind 9 with a WatchProgress on ioExecutor. Every
 * case returns true, consuming the long click, and wrong types throw ClassCastException.
 */
package app.ui;

import android.view.View;

import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.MainActivity;

public final class ChannelLongClickHandler implements android.view.View.OnLongClickListener {
    public final int action;
    public final Object target;
    public final Object payload;

    public ChannelLongClickHandler(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        Object payload = this.payload;
        Object target = this.target;
        int action = this.action;
        switch (action) {
            case 0: {
                ChannelAdapter channelAdapter = (ChannelAdapter) target;
                channelAdapter.getClass();
                // The channel is read at long-click time, and with no channel bound the event is
                // still consumed.
                Channel channel = ((ChannelViewHolder) payload).channel;
                if (channel != null) {
                    channelAdapter.host.showCategoryFix(channel);
                }
                return true;
            }
            case 1: {
                ((MainActivity) target).showListOptions((Playlist) payload);
                return true;
            }
            case 2: {
                ((MainActivity) target).showCategoryFix((Channel) payload);
                return true;
            }
            default: {
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                mainActivity.ioExecutor.execute(new JobTask(mainActivity, (WatchProgress) payload, 9));
                return true;
            }
        }
    }
}
