/*
 * Holds the views of one channel row or poster tile along with per-binding state: the bound
 * channel, image width and height, and the tasks that toggle the letter view.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final TextView numberView;
    public final ImageView logoView;
    public final TextView letterView;
    public final TextView nameView;
    public final TextView infoView;
    public final TextView favoriteView;
    /**
     * Fixed at construction, so one holder never switches between poster and row form.
     */
    public final boolean poster;
    public int imageHeight;
    /**
     * Read by the click handlers when an event fires, and null makes those clicks do nothing.
     */
    public Channel channel;
    /**
     * Letter view toggles; null until assigned.
     */
    public VisibilityTask showAction;
    public VisibilityTask hideAction;
    /**
     * Like imageHeight, this stays 0 until some code assigns it.
     */
    public int imageWidth;

    public ChannelViewHolder(LinearLayout container, TextView numberView, ImageView logoView, TextView letterView, TextView nameView, TextView infoView, TextView favoriteView, boolean poster) {
        // The container becomes itemView, so the RecyclerView recycles the whole row as one unit.
        super(container);
        this.container = container;
        this.numberView = numberView;
        this.logoView = logoView;
        this.letterView = letterView;
        this.nameView = nameView;
        this.infoView = infoView;
        this.favoriteView = favoriteView;
        this.poster = poster;
    }

}
