/*
 * Holds the views of one episode row in a RecyclerView.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

 /**
  * The LinearLayout becomes the item view, and the title, subtitle and progress views are kept so
  * binding needs no lookups.
  */
 public final class EpisodeViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder { public final TextView titleView; public final TextView subtitleView; public final ProgressBar progressBar; public EpisodeViewHolder(LinearLayout layout, TextView titleView, TextView subtitleView, ProgressBar progressBar){ super(layout); this.titleView=titleView; this.subtitleView=subtitleView; this.progressBar=progressBar; } }
