package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Shows Channel rows in two layouts: horizontal rows for live and unknown types, and taller poster
 * cards for movies and series. It owns the items, favourite keys and selected key.
 */
public final class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
	private static final int TYPE_LIVE = 0, TYPE_ON_DEMAND = 1;
	
	public final MainActivity activity, host;
	public final boolean isLarge, isTv, isWide;
	public final float density;
	public final ArrayList items = new ArrayList();
	public final HashSet favorites = new HashSet();
	public String selectedKey = "";
	public boolean filterEnabled;
	
	/**
	 * Null and unrecognised types get "Outro".
	 */
	public static String categoryLabel(String type) {
		if ("live".equals(type)) return "TV ao vivo";
		if ("movie".equals(type)) return "Filme";
		if ("series".equals(type)) return "Série";
		return "Outro";
	}
	
	public ChannelAdapter(MainActivity activity, MainActivity host, boolean isLarge, boolean isTv) {
		this.activity = activity; this.host = host; this.isLarge = isLarge; this.isTv = isTv; isWide = MediaUtils.isLowMemoryDevice(activity); density = activity.getResources().getDisplayMetrics().density;
		// Stable-ID setting must not change once observers are registered
		if (hasObservers()) {
			throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
		}
	}
	
	@Override public final int getItemCount() { return items.size(); }
	/**
	 * Only "movie" and "series" use the poster layout. Any other type, null included, gets the
	 * live row.
	 */
	@Override public final int getItemViewType(int position) { String type = ((Channel) items.get(position)).getType(); return "movie".equals(type) || "series".equals(type) ? TYPE_ON_DEMAND : TYPE_LIVE; }
	
	/**
	 * Builds a row and its holder for a view type. Every size is in dp and picked for TV, large or
	 * other screens, so change all three cases together.
	 */
	@Override public final ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		MainActivity a = activity; boolean tv = isTv, large = isLarge; ChannelViewHolder h; View.OnFocusChangeListener focus; int rowH, logoSize;
		if (viewType == TYPE_ON_DEMAND) { 
			rowH = dp(tv ? 235 : large ? 300 : 270); LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(7), dp(7), dp(7), dp(9)); styleRow(row, rowH, true); 
			FrameLayout logoFrame = createPosterFrame(true); TextView letterView = createTextView("", large ? 28 : 23, -16742913, Typeface.BOLD); letterView.setGravity(Gravity.CENTER); ImageView logoView = createPosterImage(true);
			// The star sits over the poster here, so a filled unfocused background replaces the
			// transparent one from createFavoriteButton.
			TextView star = createFavoriteButton(); GradientDrawable starSelected = createRoundedBackground(-14209477, -16742913, 1, 8), starUnfocused = createRoundedBackground(-1291186924, 1429486411, 1, 9);
			StateListDrawable starDrawable = new StateListDrawable(); starDrawable.addState(new int[] {android.R.attr.state_focused}, starSelected); starDrawable.addState(new int[0], starUnfocused); star.setBackground(starDrawable);
			// The letter is added before the image so a loaded logo draws over it. The star goes
			// in last so it stays on top.
			logoFrame.addView(letterView, new FrameLayout.LayoutParams(-1, -1)); logoFrame.addView(logoView, new FrameLayout.LayoutParams(-1, -1)); FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.END | Gravity.TOP);
			starParams.setMargins(0, dp(8), dp(8), 0); logoFrame.addView(star, starParams);
			int posterH = dp(tv ? 158 : large ? 212 : 188); row.addView(logoFrame, new LinearLayout.LayoutParams(-1, posterH)); TextView name = createTitleView(true), info = createSubtitleView(true);
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2); nameParams.setMargins(dp(2), dp(9), dp(2), 0); row.addView(name, nameParams); LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2); infoParams.setMargins(dp(2), dp(4), dp(2), 0); row.addView(info, infoParams);
			// Poster cards keep a number view that stays gone, so both layouts give the holder the
			// same set of views.
			TextView number = createTextView("", 1, 0, Typeface.NORMAL); number.setVisibility(View.GONE); focus = new FocusScaleListener(this, dp(8), parent); row.setOnFocusChangeListener(focus);
			// These become the image size hints: the poster height, and four fifths of it as
			// width. At 188 dp and density 2 that is 300x376 px before ImageLoader caps and rounds
			// it.
			h = new ChannelViewHolder(row, number, logoView, letterView, name, info, star, true); h.savedPosition = posterH; h.position = posterH * 4 / 5; setupClickListeners(h); return h;
		} else {
			rowH = dp(tv ? 76 : large ? 92 : 84); logoSize = dp(tv ? 48 : large ? 64 : 58); LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(tv ? 6 : 10), dp(6), dp(tv ? 6 : 10), dp(6)); styleRow(row, rowH, false); 
			TextView numberView = createTextView("", tv ? 10 : large ? 13 : 11, -8353382, Typeface.NORMAL); numberView.setGravity(Gravity.CENTER); row.addView(numberView, new LinearLayout.LayoutParams(dp(tv ? 30 : 42), -1));
			FrameLayout logoFrame = createPosterFrame(false); 
			TextView letterView = createTextView("", tv ? 15 : 18, -16742913, Typeface.BOLD); letterView.setGravity(Gravity.CENTER); logoFrame.addView(letterView, new FrameLayout.LayoutParams(-1, -1));
			ImageView logoView = createPosterImage(false); logoFrame.addView(logoView, new FrameLayout.LayoutParams(-1, -1)); LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize); logoParams.setMargins(dp(4), 0, dp(tv ? 8 : 11), 0); row.addView(logoFrame, logoParams);
			LinearLayout textColumn = new LinearLayout(a); textColumn.setOrientation(LinearLayout.VERTICAL); textColumn.setGravity(Gravity.CENTER_VERTICAL); TextView name = createTitleView(false), info = createSubtitleView(false); textColumn.addView(name, new LinearLayout.LayoutParams(-1, -2));
			LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2); infoParams.setMargins(0, dp(4), 0, 0); textColumn.addView(info, infoParams); row.addView(textColumn, new LinearLayout.LayoutParams(0, -1, 1));
			TextView star = createFavoriteButton(); row.addView(star, new LinearLayout.LayoutParams(dp(tv ? 36 : 44), -1)); focus = new FocusScaleListener(this, dp(8), parent); row.setOnFocusChangeListener(focus);
			// The logo is square, so both hints are its side.
			h = new ChannelViewHolder(row, numberView, logoView, letterView, name, info, star, false); h.position = logoSize; h.savedPosition = logoSize; setupClickListeners(h); return h;
		}
	}
	
	@Override public final void onBindViewHolder(ChannelViewHolder viewHolder, int position) {
		// channel.key and channel.name must not be null, since both are dereferenced here.
		ChannelViewHolder holder = viewHolder; Channel channel = (Channel) items.get(position); holder.channel = channel; String key = channel.key; boolean selected = key.equals(selectedKey); holder.container.setSelected(selected);
		// Only live channels show a number. An empty name shows "K" as the initial.
		String numberText = channel.isLive() ? String.valueOf(channel.number) : ""; holder.titleView.setText(numberText); String fallback = channel.name.isEmpty() ? "K" : channel.name.substring(0, 1).toUpperCase(Locale.ROOT); holder.badge.setText(fallback); holder.subtitleView.setText(channel.name);
		// Season and episode are stored from zero, so season 0, episode 4 reads "T1 E5". If either
		// is negative, the series title is used, or the description when that title is empty.
		// seriesTitle must not be null for series. Blank info leaves just the category label.
		String info = channel.groupName == null ? "" : channel.groupName; if ("series".equals(channel.getType())) { if (channel.season >= 0 && channel.episode >= 0) { info = channel.seriesTitle + " · T" + (channel.season + 1) + " E" + (channel.episode + 1); } else { info = channel.seriesTitle.isEmpty() ? channel.groupName : channel.seriesTitle; } } String category = info == null || info.trim().isEmpty() ? categoryLabel(channel.getType()) : info + "  ·  " + categoryLabel(channel.getType());
		holder.statusView.setText(category); boolean fav = favorites.contains(channel.key); holder.extraView.setText(fav ? "★" : "☆"); holder.extraView.setTextColor(fav ? -16742913 : holder.focusable ? -1 : -8945518); 
		// The badge is reset to visible on every bind. hideAction goes in as the loaded callback
		// and showAction as the failed one.
		holder.badge.setVisibility(View.VISIBLE); ImageLoader.load(channel.logoUrl, holder.logoView, holder.position, holder.savedPosition, holder.hideAction, holder.showAction);
		holder.container.setContentDescription((channel.isLive() ? "Canal " + channel.number + ". " : "") + channel.name + ". " + category + ". OK para abrir; pressione por mais tempo para corrigir a categoria.");
	}
	
	/**
	 * Clearing the tag detaches this view from its pending request, so hasPendingLoad stops
	 * counting it and a reused row shows no old logo.
	 */
	@Override public final void onViewRecycled(ChannelViewHolder viewHolder) { ImageView logo = viewHolder.logoView; logo.setTag(null); logo.setImageDrawable(null); }
	
	public final FrameLayout createPosterFrame(boolean poster) {
		FrameLayout frame = new FrameLayout(activity); frame.setBackground(createRoundedBackground(-14867407, -13617081, 1, poster ? 13 : 11)); frame.setClipToOutline(true); return frame;
	}
	
	public final void setupClickListeners(ChannelViewHolder holder) {
		TextView star = holder.extraView;
		star.setOnClickListener(new ChannelClickHandler(this, holder, 0));
		View container = holder.container;
		container.setOnClickListener(new ChannelClickHandler(this, holder, 1));
		container.setOnLongClickListener(new ChannelLongClickHandler(this, holder, 0));
		holder.hideAction = new VisibilityTask(holder, 0);
		holder.showAction = new VisibilityTask(holder, 1);
	}
	
	/**
	 * Rounds to the nearest pixel: 7 dp at density 1.5 is 10.5, giving 11 px.
	 */
	public final int dp(float value) { return Math.round(value * density); }
	/**
	 * Focusable but not in touch mode, so a tap clicks it without taking focus.
	 */
	public final TextView createFavoriteButton() { TextView star = createTextView("☆", isTv ? 20 : isLarge ? 24 : 21, -8945518, Typeface.NORMAL); star.setGravity(Gravity.CENTER); star.setContentDescription("Alternar favorito"); star.setFocusable(true); star.setFocusableInTouchMode(false); star.setClickable(true); StateListDrawable states = new StateListDrawable(); states.addState(new int[] {android.R.attr.state_focused}, createRoundedBackground(-14209477, -16742913, 1, 8)); states.addState(new int[0], createRoundedBackground(0, 0, 0, 8)); star.setBackground(states); return star; }
	public final ImageView createPosterImage(boolean poster) { ImageView view = new ImageView(activity); view.setScaleType(poster ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE); if (!poster) view.setPadding(dp(4), dp(4), dp(4), dp(4)); return view; }
	/**
	 * StateListDrawable uses the first matching state, so the empty catch-all set must stay last.
	 * Focused and selected share one look.
	 */
	public final void styleRow(LinearLayout row, int height, boolean poster) { StateListDrawable states = new StateListDrawable(); states.addState(new int[] {android.R.attr.state_focused}, createRoundedBackground(-15262680, -16742913, 2, 12)); states.addState(new int[] {android.R.attr.state_selected}, createRoundedBackground(-15262680, -16742913, 2, 12)); states.addState(new int[0], createRoundedBackground(-1726999522, 859061067, 1, 12)); row.setBackground(states); row.setFocusable(true); row.setFocusableInTouchMode(false); row.setClickable(true); row.setClipToOutline(false); RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, height); params.setMargins(dp(poster ? 5 : 4), dp(poster ? 6 : 4), dp(poster ? 5 : 4), dp(poster ? 6 : 4)); row.setLayoutParams(params); }
	
	public final void notifyMappedKeys(String newKey) {
		// Null means no selection. Setting the same key again does nothing.
		String next = newKey == null ? "" : newKey; if (next.equals(selectedKey)) return; String previous = selectedKey; selectedKey = next;
		// Only rows holding the old or new key are redrawn. A key that appears in several
		// rows hits each of them.
		for (int i = 0; i < items.size(); i++) { String key = ((Channel) items.get(i)).key; if (key.equals(previous) || key.equals(next)) notifyItemChanged(i); }
	}
	
	/**
	 * A strokeWidth of 0 or less draws no border. radius and strokeWidth are in dp.
	 */
	public final GradientDrawable createRoundedBackground(int color, int stroke, int strokeWidth, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); if (strokeWidth > 0) d.setStroke(dp(strokeWidth), stroke); return d; }
	public final TextView createSubtitleView(boolean poster) { TextView view = createTextView("", poster ? isLarge ? 10 : 9 : isTv ? 8.5f : isLarge ? 10 : 9, -8024159, Typeface.NORMAL); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); return view; }
	public final TextView createTextView(String text, float size, int color, int style) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.DEFAULT, style); return view; }
	public final TextView createTitleView(boolean poster) { TextView view = createTextView("", poster ? isLarge ? 13.5f : 12 : isTv ? 11 : isLarge ? 14 : 12.5f, -1183499, Typeface.BOLD); view.setMaxLines(poster ? 2 : 1); view.setEllipsize(TextUtils.TruncateAt.END); return view; }
}
