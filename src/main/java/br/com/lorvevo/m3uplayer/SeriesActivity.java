/*
 * Shows one series from the catalog and its episodes, season by season. onCreate rejects catalog
 * items whose stream URL lacks the series prefix, takes the source id from the text after that
 * prefix, builds the whole screen in code, then starts a background task with the series key.
 * parseEpisodes turns the series JSON into Channel episodes, numbered across all seasons, with
 * stream URLs resolved through the templates stored for that source. selectSeason copies one
 * season's episodes into the adapter's own list. progressMap, keyed by episode key, is what
 * pickResumeEpisode reads to choose an episode, and onResume hands a copy of the loaded episodes
 * to a background job.
 */
package br.com.lorvevo.m3uplayer;

import app.dispatch.UiTask;
import app.dispatch.JobTask;

import app.ui.BackgroundExecutor;
import app.ui.BackgroundTask;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.EpisodeAdapter;
import app.ui.FocusHandler;
import app.ui.ImageLoader;
import app.ui.SeriesClickListener;
import app.ui.WatchProgress;

import app.media.MediaUtils;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import app.util.AppHelpers;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeriesActivity extends Activity {

    /**
     * Every episode of the series in the order parseEpisodes builds them; selectSeason filters it
     * by season and pickResumeEpisode relies on this order to step to the next episode.
     */
    public final ArrayList episodes = new ArrayList();
    public final ArrayList seasonEpisodes = new ArrayList();
    /**
     * WatchProgress values keyed by Channel.key; an episode with no entry counts as never played
     * in pickResumeEpisode.
     */
    public final HashMap progressMap = new HashMap();
    /**
     * selectSeason replaces the contents of this adapter's episodes list rather than giving it a
     * new list.
     */
    public final EpisodeAdapter adapter = new EpisodeAdapter(this);

    public CatalogDatabase catalog;
    public Channel currentSeries;
    /**
     * Stays empty when the payload has no '|' or starts with one; it is the query argument for the
     * templates lookup in parseEpisodes.
     */
    public String sourceId = "";
    public boolean isTv;
    public boolean destroyed;

    public ImageView posterView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView summaryView;
    public Button watchButton;
    public Button favoriteButton;
    public LinearLayout seasonRow;
    public ProgressBar progressBar;
    public TextView statusView;
    public Button retryButton;
    public RecyclerView episodeList;
    /**
     * -1 until selectSeason runs; afterwards it holds the zero-based season number stored in
     * Channel.season.
     */
    public int selectedSeason = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF0B0D14);
        getWindow().setNavigationBarColor(0xFF0B0D14);
        catalog = CatalogDatabase.getInstance(this);
        isTv = MediaUtils.isTvDevice(this);

        String seriesId = getIntent().getStringExtra("series_id");
        currentSeries = seriesId == null ? null : catalog.getItem(seriesId);
        // Only catalog items whose stream URL carries the "lorvevo-series:" prefix can be opened
        // here. A missing extra, an unknown id or any other URL shows a toast and closes the
        // screen before any view is built.
        if (currentSeries == null || currentSeries.streamUrl == null
                || !currentSeries.streamUrl.startsWith("lorvevo-series:")) {
            Toast.makeText(this, "Esta série não está mais disponível.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Example: "lorvevo-series:abc|xyz" gives payload "abc|xyz", separator 3 and sourceId
        // "abc"; "|xyz" (separator 0) and a payload with no '|' (separator -1) both give "".
        String payload = currentSeries.streamUrl.substring("lorvevo-series:".length());
        int separator = payload.indexOf('|');
        sourceId = separator > 0 ? payload.substring(0, separator) : "";

        // A TV always gets the wide layout; a phone or tablet gets it only in landscape. Wide puts
        // the info column beside the episode pane, otherwise the poster sits beside the details
        // above the episodes.
        boolean wide = isTv
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int horizontalPadding = dpToPx(isTv ? 28 : 14);
        root.setPadding(horizontalPadding, dpToPx(isTv ? 22 : 12), horizontalPadding,
                dpToPx(isTv ? 22 : 12));
        root.setBackgroundColor(0xFF0B0D14);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        posterView = new ImageView(this);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterView.setBackground(roundedBackground(0xFF171C28, 0xFF303746, 1, 12));
        posterView.setClipToOutline(true);
        // Width is 200 dp on TV, 150 dp in landscape and 110 dp in portrait; the height is rounded
        // to 1.5 times the pixel width, so 300 px wide gives 450 px tall.
        int posterWidth = dpToPx(isTv ? 200 : wide ? 150 : 110);
        info.addView(posterView, new LinearLayout.LayoutParams(posterWidth, Math.round(posterWidth * 1.5f)));
        ImageLoader.load(currentSeries.logoUrl, posterView);

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        titleView = makeTextView(currentSeries.name, isTv ? 22 : 18, Color.WHITE, Typeface.BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = makeTextView(currentSeries.groupName == null
                ? "Série" : currentSeries.groupName, isTv ? 12 : 11,
                0xFF929BAE, Typeface.NORMAL);
        // The summary starts empty and gone, so it takes no space in the details column.
        summaryView = makeTextView("", isTv ? 12 : 11, 0xFFB9C0CC, Typeface.NORMAL);
        summaryView.setMaxLines(isTv ? 6 : 4);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        summaryView.setLineSpacing(0f, 1.2f);
        summaryView.setVisibility(View.GONE);
        details.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(0, dpToPx(4), 0, 0);
        details.addView(subtitleView, subtitleParams);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.setMargins(0, dpToPx(8), 0, 0);
        details.addView(summaryView, summaryParams);

        watchButton = makeButton("▶  Assistir", true);
        // Each button gets its own SeriesClickListener built with this activity and a distinct
        // code from 1 to 4.
        watchButton.setOnClickListener(new SeriesClickListener(this, 1));
        // GONE, so the watch button is neither shown nor focusable when the screen opens.
        watchButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams watchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(isTv ? 50 : 44));
        watchParams.setMargins(0, dpToPx(12), 0, 0);
        details.addView(watchButton, watchParams);
        favoriteButton = makeButton("☆  Favoritar série", false);
        favoriteButton.setOnClickListener(new SeriesClickListener(this, 2));
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(isTv ? 46 : 42));
        favoriteParams.setMargins(0, dpToPx(8), 0, 0);
        details.addView(favoriteButton, favoriteParams);
        Button back = makeButton("←  Voltar", false);
        back.setOnClickListener(new SeriesClickListener(this, 3));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(isTv ? 46 : 42));
        backParams.setMargins(0, dpToPx(8), 0, 0);
        details.addView(back, backParams);

        // In wide mode the details sit under the poster at a fixed width of the poster plus 60 dp;
        // in portrait they take the width left beside the poster through weight 1.
        LinearLayout.LayoutParams detailParams = wide
                ? new LinearLayout.LayoutParams(posterWidth + dpToPx(60), ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (wide) {
            detailParams.setMargins(0, dpToPx(14), 0, 0);
        } else {
            detailParams.setMargins(dpToPx(12), 0, 0, 0);
        }
        info.addView(details, detailParams);

        LinearLayout episodePane = new LinearLayout(this);
        episodePane.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView seasonScroll = new HorizontalScrollView(this);
        seasonScroll.setHorizontalScrollBarEnabled(false);
        seasonRow = new LinearLayout(this);
        seasonRow.setOrientation(LinearLayout.HORIZONTAL);
        seasonScroll.addView(seasonRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        episodePane.addView(seasonScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(this);
        statusView = makeTextView("", isTv ? 13 : 12, 0xFFA3ABB9, Typeface.NORMAL);
        statusView.setGravity(Gravity.CENTER);
        retryButton = makeButton("Tentar novamente", false);
        retryButton.setOnClickListener(new SeriesClickListener(this, 4));
        status.addView(progressBar, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));
        status.addView(statusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status.addView(retryButton, new LinearLayout.LayoutParams(dpToPx(220), dpToPx(44)));
        episodePane.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        episodeList = new RecyclerView(this);
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        episodeList.setAdapter(adapter);
        // With no item animator, replacing the list in selectSeason redraws rows without change
        // animations.
        episodeList.setItemAnimator(null);
        episodeList.setClipToPadding(false);
        episodeList.setPadding(0, dpToPx(10), 0, dpToPx(10));
        // Height 0 with weight 1 lets the list fill whatever the season row and status block leave
        // in the pane.
        episodePane.addView(episodeList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (wide) {
            root.addView(info, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Width 0 with weight 1 gives the episode pane all the width left after the info
            // column.
            LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            paneParams.setMargins(dpToPx(isTv ? 28 : 16), 0, 0, 0);
            root.addView(episodePane, paneParams);
        } else {
            root.addView(info, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            paneParams.setMargins(0, dpToPx(14), 0, 0);
            root.addView(episodePane, paneParams);
        }

        setContentView(root);
        // The favorite button takes the first focus because the watch button is still GONE.
        favoriteButton.requestFocus();
        showStatus("Carregando episódios…", true, false);
        // The loading status goes up before the background task starts, so the progress spinner
        // shows while episodes load.
        BackgroundExecutor.execute(new BackgroundTask(this, currentSeries.key, false, 1));
    }

    @Override
    public final void onDestroy() {
        // Set before super.onDestroy and never cleared.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Nothing is sent until episodes have been loaded, which covers the first resume right
        // after onCreate.
        if (episodes.isEmpty()) {
            return;
        }
        // A copy is passed so later changes to episodes on the UI thread do not reach the job's
        // list.
        ArrayList snapshot = new ArrayList(episodes);
        BackgroundExecutor.execute(new JobTask(this, snapshot, 20));
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, the \p{M} pass drops the
     * marks, then the text is lowercased and trimmed: " Episódio 3 " becomes "episodio 3"; null
     * becomes "".
     */
    public static String normalizeTitle(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    // Builds the episode list from the series JSON, resolving stream URLs with the source's templates.
    public final ArrayList parseEpisodes(JSONObject series) {
        ArrayList result = new ArrayList();
        String[] args = {sourceId};
        JSONObject templates = null;
        // A missing row leaves templates null, so it becomes an empty object just below.
        try (Cursor cursor = catalog.getReadableDatabase()
                .rawQuery("SELECT templates_json FROM catalog_sources WHERE source_id=?", args)) {
            if (cursor.moveToFirst()) {
                templates = new JSONObject(cursor.getString(0));
            }
        } catch (JSONException e) {
            // Invalid templates fall back to an empty object.
        }
        if (templates == null) {
            templates = new JSONObject();
        }
        JSONArray seasons = series.optJSONArray("seasons");
        // Series JSON without a "seasons" array yields an empty list.
        if (seasons == null) {
            return result;
        }
        int position = 0;
        for (int seasonIndex = 0; seasonIndex < seasons.length(); seasonIndex++) {
            JSONObject season = seasons.optJSONObject(seasonIndex);
            if (season == null) {
                continue;
            }
            // Uses the season's "season" value, defaulting to its 1-based position in the array,
            // and raises anything below 1 to 1, so "season": 0 becomes season 1.
            int seasonNumber = Math.max(1, season.optInt("season", seasonIndex + 1));
            JSONArray items = season.optJSONArray("episodes");
            if (items == null) {
                continue;
            }
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject item = items.optJSONObject(itemIndex);
                if (item == null) {
                    continue;
                }
                // An item with no resolvable URL is skipped before position is advanced, so
                // numbering stays contiguous.
                String url = AppHelpers.catalogStreamUrl(item, "series", templates);
                if (url.isEmpty()) {
                    continue;
                }
                // A positive "e" is used as is; otherwise the 1-based position inside the season
                // array, so the third item without "e" is episode 3.
                int episodeNumber = item.optInt("e", 0) > 0 ? item.optInt("e") : itemIndex + 1;
                Channel episode = new Channel();
                episode.key = item.optString("i");
                // Items without an "i" key are dropped even when a URL was resolved.
                if (episode.key.isEmpty()) {
                    continue;
                }
                episode.playlistId = currentSeries.playlistId;
                episode.groupName = currentSeries.groupName;
                episode.kind = "series";
                episode.categoryOverride = "";
                String seriesName = currentSeries.name;
                episode.seriesTitle = seriesName;
                // Season and episode are stored zero-based; selectSeason compares against this
                // zero-based season.
                episode.season = seasonNumber - 1;
                episode.episode = episodeNumber - 1;
                String rawTitle = item.optString("t", "");
                // Example: series "Dark", season 2, episode 5 gives "Dark — T2 E5".
                String name = seriesName + " \u2014 T" + seasonNumber + " E" + episodeNumber;
                String title = rawTitle == null ? "" : rawTitle.trim();
                String normalizedTitle = normalizeTitle(title);
                String normalizedSeries = normalizeTitle(seriesName);
                // Drop a leading repetition of the series name from the episode title.
                if (!normalizedSeries.isEmpty() && normalizedTitle.startsWith(normalizedSeries)) {
                    // The match is tested on normalized text but the cut uses the raw series name
                    // length, capped at the title length, then leading spaces, dashes, colons,
                    // pipes and dots are stripped: "Dark - Alpha" becomes "Alpha".
                    title = title.substring(Math.min(title.length(), seriesName.length()))
                            .replaceFirst("^[\\s\\-\u2013\u2014:|.]+", "");
                    normalizedTitle = normalizeTitle(title);
                }
                // Removes a leading code such as "S01E02 - " or "s1 e03: " in any case, so "S1
                // E03: Pilot" becomes "Pilot".
                String cleaned = title.replaceFirst("(?i)^s\\d{1,2}\\s*e\\d{1,3}[\\s\\-\u2013\u2014:|.]*", "")
                        .trim();
                String normalizedCleaned = normalizeTitle(cleaned);
                // The title is appended only when it says more than a generic number; "Episódio
                // 4", "Episode 4" and "Ep. 4" normalize to forms this pattern rejects, while
                // "Pilot" gives "Dark — T1 E1: Pilot".
                if (!cleaned.isEmpty() && !normalizedCleaned.matches("(episodio|episode|ep\\.?)\\s*\\d+")) {
                    name = name + ": " + cleaned;
                }
                episode.name = name;
                // Falls back to the series logo when the item has no "l" value.
                episode.logoUrl = item.optString("l", "").isEmpty() ? currentSeries.logoUrl : item.optString("l");
                episode.streamUrl = url;
                // "d" is read as seconds, negative values become 0, and the result is in
                // milliseconds: 42 gives 42000.
                episode.durationMs = Math.max(0L, item.optLong("d", 0L)) * 1000L;
                // Running index over kept episodes across all seasons, so the first episode of
                // season 2 continues from where season 1 ended.
                episode.number = position;
                result.add(episode);
                position++;
            }
        }
        return result;
    }

    public final void selectSeason(int season, boolean focusList) {
        selectedSeason = season;
        for (int index = 0; index < seasonRow.getChildCount(); index++) {
            View child = seasonRow.getChildAt(index);
            // A child whose tag is missing or not an Integer never matches.
            boolean selected = Integer.valueOf(season).equals(child.getTag());
            child.setSelected(selected);
            // A focused chip keeps its current background so the selection restyle does not
            // overwrite its focus look.
            if (!child.hasFocus()) {
                child.setBackground(roundedBackground(selected ? 0xFF0085FF : 0xFF171C28,
                        selected ? 0xFF0085FF : 0xFF343B4B, 1, 11));
            }
        }
        ArrayList matching = new ArrayList();
        for (Channel episode : (ArrayList<Channel>) episodes) {
            if (episode.season == season) {
                matching.add(episode);
            }
        }
        ArrayList items = adapter.episodes;
        items.clear();
        items.addAll(matching);
        adapter.notifyDataSetChanged();
        // Scrolls back to the top because the new season reuses the same list and positions.
        adapter.activity.episodeList.scrollToPosition(0);
        if (focusList) {
            // Posted to the list so the focus change runs later on the UI thread, after this
            // update.
            episodeList.post(new UiTask(8, this));
        }
    }

    public final void showStatus(String message, boolean loading, boolean retry) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        statusView.setText(message);
        // An empty message hides the text line entirely instead of leaving a blank gap.
        statusView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
        if (retry) {
            // Moving focus to the retry button puts a remote or D-pad user on the only useful
            // action after an error.
            retryButton.requestFocus();
        }
    }

    // Most recently watched episode, or the one after it if it was finished; otherwise the first.
    public final Channel pickResumeEpisode() {
        // Returns null when nothing is loaded; callers must handle that.
        if (episodes.isEmpty()) {
            return null;
        }
        Channel best = null;
        // Starting at -1 lets an episode with lastPlayed 0 still be chosen.
        long bestTime = -1L;
        for (int index = 0; index < episodes.size(); index++) {
            Channel episode = (Channel) episodes.get(index);
            WatchProgress progress = (WatchProgress) progressMap.get(episode.key);
            // Strictly greater keeps the earlier episode on equal times. Example: E1 played at 100
            // and completed, E2 played at 50 gives E2 as E1's successor.
            if (progress != null && progress.lastPlayed > bestTime) {
                bestTime = progress.lastPlayed;
                // A completed last episode is returned itself, since there is no next one to step
                // to.
                best = progress.completed && index + 1 < episodes.size()
                        ? (Channel) episodes.get(index + 1)
                        : (Channel) episodes.get(index);
            }
        }
        return best == null ? (Channel) episodes.get(0) : best;
    }

    public final Button makeButton(String label, boolean selected) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        // Text is 12 sp on TV and 10.5 sp elsewhere.
        button.setTextSize(isTv ? 12 : 10.5f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(selected ? 0xFF11150D : Color.WHITE);
        button.setFocusable(true);
        // Not focusable in touch mode, so a tap fires the click without the button taking focus
        // first.
        button.setFocusableInTouchMode(false);
        // A selected button gets the blue fill and border with dark text; others get a dark fill
        // and grey border with white text.
        button.setBackground(roundedBackground(selected ? 0xFF0085FF : 0xFF171C28,
                selected ? 0xFF0085FF : 0xFF343B4B, 1, 11));
        // The FocusHandler receives the same selected flag, so it can restore the matching style
        // when focus leaves.
        button.setOnFocusChangeListener(new FocusHandler(this, selected, 1));
        return button;
    }

    public final GradientDrawable roundedBackground(int color, int stroke, int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Radius and stroke width are both given in dp and converted here; a strokeWidth of 0 or
        // less draws no border.
        drawable.setCornerRadius(dpToPx(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(dpToPx(strokeWidth), stroke);
        }
        return drawable;
    }

    public final TextView makeTextView(String text, float size, int color, int style) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    public final int dpToPx(float value) {
        // Rounds to the nearest pixel: 14 dp at density 2.0 gives 28 px, 10.5 at 1.5 gives 16.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
