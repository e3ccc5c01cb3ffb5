/*
 * Handles clicks on a channel row, with action choosing the behaviour. Action 0 queues JobTask
 * kind 10 for the bound channel on the activity's ioExecutor, and any other value plays the
 * channel. Both read the holder's channel at click time, so a recycled holder acts on its current
 * channel, and a null channel makes the click do nothing.
 */
package app.ui;

import android.view.View;

import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.MainActivity;

public final class ChannelClickHandler implements android.view.View.OnClickListener {
    public final int action;
    public final ChannelAdapter adapter;
    public final ChannelViewHolder viewHolder;

    public ChannelClickHandler(ChannelAdapter adapter, ChannelViewHolder viewHolder, int action) {
        this.action = action;
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                ChannelAdapter adapter = this.adapter;
                // getClass fails fast with NullPointerException when the adapter is null.
                adapter.getClass();
                Channel channel = this.viewHolder.channel;
                if (channel != null) {
                    MainActivity mainActivity = adapter.host;
                    mainActivity.getClass();
                    // The job runs on ioExecutor, off the click's thread, and kind 10 picks the
                    // job inside JobTask.
                    mainActivity.ioExecutor.execute(new JobTask(mainActivity, channel, 10));
                }
                return;
            }
            default: {
                ChannelAdapter adapter = this.adapter;
                adapter.getClass();
                Channel channel = this.viewHolder.channel;
                if (channel != null) {
                    adapter.host.playItem(channel);
                }
                return;
            }
        }
    }
}
