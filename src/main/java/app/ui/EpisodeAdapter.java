/*
 * Renders a series' episodes as vertical rows built in code, each with a title line, a subtitle
 * with duration or watch state, and a thin progress bar. onCreateViewHolder builds the views for
 * one row, and onBindViewHolder fills them for a position from the episodes list and the
 * activity's progressMap, looked up by episode key. Row clicks go to a ClickHandler of kind 7, and
 * focus changes go to a PlayerEpisodeFocusListener.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorvevo.m3uplayer.SeriesActivity;

import java.util.ArrayList;

public final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final SeriesActivity activity;
    /**
     * Raw list that callers fill. onBindViewHolder casts each item to Channel, so any other
     * element type would throw ClassCastException there.
     */
    public final ArrayList episodes = new ArrayList();

    public EpisodeAdapter(SeriesActivity seriesActivity) {
        this.activity = seriesActivity;
    }

    @Override
    public final int getItemCount() {
        return this.episodes.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EpisodeViewHolder viewHolder = (EpisodeViewHolder) holder;
        Channel episode = (Channel) this.episodes.get(position);
        // Episode and season numbers are zero-based in Channel and shown one-based, so episode 0
        // gives the prefix "E1  ·  ".
        StringBuilder label = new StringBuilder("E").append(episode.episode + 1).append("  ·  ");
        // Titles embed " — Tn En"; keep only the part after that marker
        String marker = " — T" + (episode.season + 1) + " E" + (episode.episode + 1);
        int markerIndex = episode.name.indexOf(marker);
        String name;
        if (markerIndex < 0) {
            name = episode.name;
        } else {
            // Example: for the name "Show — T1 E2: Pilot", the marker " — T1 E2" (8 chars) is
            // found at index 4. substring(12) gives ": Pilot", and the regex drops the colon and
            // spaces, leaving "Pilot". If nothing is left, the code falls back to the numbered
            // label.
            name = episode.name.substring(marker.length() + markerIndex).replaceFirst("^:\\s*", "");
            if (name.isEmpty()) {
                name = "Episódio " + (episode.episode + 1);
            }
        }
        viewHolder.titleView.setText(label.append(name).toString());
        WatchProgress progress = (WatchProgress) this.activity.progressMap.get(episode.key);
        ArrayList details = new ArrayList();
        if (episode.durationMs > 0L) {
            // Minutes are rounded down but never shown as less than 1. 90,000 ms gives "1 min" and
            // 2,700,000 ms gives "45 min".
            details.add(Math.max(1L, episode.durationMs / 60000L) + " min");
        }
        // A completed flag wins over any stored position, so a finished episode never shows "Parou
        // em".
        if (progress != null && progress.completed) {
            details.add("✓ Assistido");
        } else if (progress != null && progress.positionMs > 0L && progress.durationMs > 0L) {
            details.add("Parou em " + Math.max(1L, progress.positionMs / 60000L) + " min");
        }
        // The season label appears only when there is neither a duration nor any watch state to
        // show.
        String subtitle = details.isEmpty() ? "Temporada " + (episode.season + 1) : TextUtils.join("  ·  ", details);
        viewHolder.subtitleView.setText(subtitle);
        // The bar appears only for partly watched episodes. Its scale is 0–1000, set in
        // onCreateViewHolder(). A position of 600,000 out of 2,400,000 gives 250, and the value is
        // capped at 1000 if the position passes the duration.
        boolean inProgress = progress != null && !progress.completed && progress.durationMs > 0L && progress.positionMs > 0L;
        ProgressBar progressBar = viewHolder.progressBar;
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        if (inProgress) {
            progressBar.setProgress((int) Math.min(1000L, progress.positionMs * 1000L / progress.durationMs));
        }
        // The click listener is rebound on every bind because rows are recycled and must capture
        // the episode now shown.
        viewHolder.itemView.setOnClickListener(new ClickHandler(this, episode, 7));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SeriesActivity seriesActivity = this.activity;
        LinearLayout row = new LinearLayout(seriesActivity);
        row.setOrientation(LinearLayout.VERTICAL);
        // TV rows get taller vertical padding, 12 dp instead of 10.
        row.setPadding(seriesActivity.dpToPx(16.0f), seriesActivity.dpToPx(seriesActivity.isTv ? 12.0f : 10.0f), seriesActivity.dpToPx(16.0f), seriesActivity.dpToPx(seriesActivity.isTv ? 12.0f : 10.0f));
        row.setFocusable(true);
        // The row takes D-pad focus but not focus from touch, so a single tap clicks it straight
        // away.
        row.setFocusableInTouchMode(false);
        row.setClickable(true);
        row.setBackground(seriesActivity.roundedBackground(0xFF141924, 0xFF262D3B, 1, 11));
        ViewGroup.MarginLayoutParams marginParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginParams.setMargins(0, 0, 0, seriesActivity.dpToPx(8.0f));
        row.setLayoutParams(marginParams);
        TextView titleView = seriesActivity.makeTextView("", seriesActivity.isTv ? 14.0f : 13.0f, Color.WHITE, Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView subtitleView = seriesActivity.makeTextView("", seriesActivity.isTv ? 11.0f : 10.5f, 0xFF929BAE, Typeface.NORMAL);
        subtitleView.setSingleLine(true);
        ProgressBar progressBar = new ProgressBar(seriesActivity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        row.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, seriesActivity.dpToPx(4.0f));
        progressParams.setMargins(0, seriesActivity.dpToPx(6.0f), 0, 0);
        row.addView(progressBar, progressParams);
        row.setOnFocusChangeListener(new PlayerEpisodeFocusListener(1, this));
        return new EpisodeViewHolder(row, titleView, subtitleView, progressBar);
    }
}
