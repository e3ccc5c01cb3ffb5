package app.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row views plus the currently bound channel. The channel is null until bound, and the click
 * handlers ignore events while it is null.
 */
public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final TextView titleView;
    public final ImageView logoView;
    public final TextView badge;
    public final TextView subtitleView;
    public final TextView statusView;
    public final TextView extraView;
    public final boolean focusable;
    public int savedPosition;
    public Channel channel;
    /**
     * Badge toggles; null until assigned.
     */
    public VisibilityTask showAction;
    public VisibilityTask hideAction;
    public int position;

    public ChannelViewHolder(LinearLayout container, TextView titleView, ImageView logoView, TextView badge, TextView subtitleView, TextView statusView, TextView extraView, boolean focusable) {
        super(container);
        this.container = container;
        this.titleView = titleView;
        this.logoView = logoView;
        this.badge = badge;
        this.subtitleView = subtitleView;
        this.statusView = statusView;
        this.extraView = extraView;
        this.focusable = focusable;
    }

}
