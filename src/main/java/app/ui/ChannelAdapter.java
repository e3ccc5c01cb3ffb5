/*
 * Builds and binds the rows of a RecyclerView of Channel items. Movie and series items get a
 * vertical poster card; every other item gets a horizontal row with a number, a logo, title and
 * subtitle, and a star. All views are made in code and sized through dp() from the screen density,
 * with separate sizes for tv, large and default layouts. Binding fills the texts from the Channel
 * and marks the row selected when its key equals selectedKey. It shows a filled star when
 * favorites holds the key and asks ImageLoader for the logo at the size stored on the holder.
 * notifyMappedKeys moves the selection and redraws only the rows it affects.
 */
package app.ui;

import android.graphics.Color;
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

public final class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
	/**
	 * TYPE_LIVE also covers any type that is neither movie nor series, including a null type.
	 */
	private static final int TYPE_LIVE = 0, TYPE_ON_DEMAND = 1;
	
	public final MainActivity activity, host;
	public final boolean isLarge, isTv, lowMemory;
	public final float density;
	/**
	 * Holds Channel objects, which getItemViewType and onBindViewHolder cast to Channel; after it
	 * changes, the RecyclerView must be notified before it reads positions again.
	 */
	public final ArrayList items = new ArrayList();
	/**
	 * Channel keys marked as favorite; onBindViewHolder only checks whether a row's key is
	 * contained.
	 */
	public final HashSet favorites = new HashSet();
	/**
	 * notifyMappedKeys turns a null key into the empty string, so this field stays non-null.
	 */
	public String selectedKey = "";
	public boolean filterEnabled;
	
	/**
	 * Maps a type to the Portuguese label shown in subtitles and content descriptions; null or
	 * unknown types get "Outro".
	 */
	public static String categoryLabel(String type) {
		if ("live".equals(type)) return "TV ao vivo";
		if ("movie".equals(type)) return "Filme";
		if ("series".equals(type)) return "Série";
		return "Outro";
	}
	
	/**
	 * density is read once here and drives every dp() conversion, so sizes do not follow a later
	 * density change.
	 */
	public ChannelAdapter(MainActivity activity, MainActivity host, boolean isLarge, boolean isTv) {
		this.activity = activity; this.host = host; this.isLarge = isLarge; this.isTv = isTv; lowMemory = MediaUtils.isLowMemoryDevice(activity); density = activity.getResources().getDisplayMetrics().density;
		// Stable-ID setting must not change once observers are registered
		if (hasObservers()) {
			throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
		}
	}
	
	@Override public final int getItemCount() { return items.size(); }
	/**
	 * The type is categoryOverride when it is set, otherwise kind. For example, kind "live" with
	 * override "series" gives "series" and so a poster card.
	 */
	@Override public final int getItemViewType(int position) { String type = ((Channel) items.get(position)).getType(); return "movie".equals(type) || "series".equals(type) ? TYPE_ON_DEMAND : TYPE_LIVE; }
	
	@Override public final ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		boolean tv = isTv, large = isLarge; ChannelViewHolder holder; int rowHeight, logoSize;
		if (viewType == TYPE_ON_DEMAND) { 
			// Poster card: a fixed-height vertical column with extra bottom padding, styled
			// through styleRow with poster margins.
			rowHeight = dp(tv ? 235 : large ? 300 : 270); LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(7), dp(7), dp(7), dp(9)); styleRow(row, rowHeight, true); 
			FrameLayout logoFrame = createPosterFrame(true); TextView letterView = createTextView("", large ? 28 : 23, 0xFF0085FF, Typeface.BOLD); letterView.setGravity(Gravity.CENTER); ImageView logoView = createPosterImage(true);
			// The poster star replaces the transparent unfocused background from
			// createFavoriteButton with a translucent fill and stroke, because it sits over the
			// image.
			TextView star = createFavoriteButton(); GradientDrawable starSelected = createRoundedBackground(0xFF272E3B, 0xFF0085FF, 1, 8), starUnfocused = createRoundedBackground(0xB30A0D14, 0x55343B4B, 1, 9);
			StateListDrawable starDrawable = new StateListDrawable(); starDrawable.addState(new int[] {android.R.attr.state_focused}, starSelected); starDrawable.addState(new int[0], starUnfocused); star.setBackground(starDrawable);
			// The letter view is added before the image, and in a FrameLayout later children draw
			// on top, so the image covers the letter once it loads.
			logoFrame.addView(letterView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); logoFrame.addView(logoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.END | Gravity.TOP);
			starParams.setMargins(0, dp(8), dp(8), 0); logoFrame.addView(star, starParams);
			// The image is 4:5 wide to high. For example, at density 2 on a phone dp(188) is 376
			// px high, so it is 300 px wide.
			int posterHeight = dp(tv ? 158 : large ? 212 : 188); row.addView(logoFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, posterHeight)); TextView name = createTitleView(true), info = createSubtitleView(true);
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); nameParams.setMargins(dp(2), dp(9), dp(2), 0); row.addView(name, nameParams); LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); infoParams.setMargins(dp(2), dp(4), dp(2), 0); row.addView(info, infoParams);
			// Poster cards show no number, but the holder still gets a hidden number view so that
			// binding can set its text like a list row.
			TextView number = createTextView("", 1, Color.TRANSPARENT, Typeface.NORMAL); number.setVisibility(View.GONE); row.setOnFocusChangeListener(new FocusScaleListener(this, dp(8), parent));
			// imageWidth and imageHeight are the size passed to ImageLoader.load on every bind.
			holder = new ChannelViewHolder(row, number, logoView, letterView, name, info, star, true); holder.imageHeight = posterHeight; holder.imageWidth = posterHeight * 4 / 5; setupClickListeners(holder); return holder;
		} else {
			// List row: a fixed-height horizontal line with a square logo; TV layouts use tighter
			// padding.
			rowHeight = dp(tv ? 76 : large ? 92 : 84); logoSize = dp(tv ? 48 : large ? 64 : 58); LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(tv ? 6 : 10), dp(6), dp(tv ? 6 : 10), dp(6)); styleRow(row, rowHeight, false); 
			TextView numberView = createTextView("", tv ? 10 : large ? 13 : 11, 0xFF80899A, Typeface.NORMAL); numberView.setGravity(Gravity.CENTER); row.addView(numberView, new LinearLayout.LayoutParams(dp(tv ? 30 : 42), ViewGroup.LayoutParams.MATCH_PARENT));
			FrameLayout logoFrame = createPosterFrame(false); 
			TextView letterView = createTextView("", tv ? 15 : 18, 0xFF0085FF, Typeface.BOLD); letterView.setGravity(Gravity.CENTER); logoFrame.addView(letterView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ImageView logoView = createPosterImage(false); logoFrame.addView(logoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize); logoParams.setMargins(dp(4), 0, dp(tv ? 8 : 11), 0); row.addView(logoFrame, logoParams);
			LinearLayout textColumn = new LinearLayout(activity); textColumn.setOrientation(LinearLayout.VERTICAL); textColumn.setGravity(Gravity.CENTER_VERTICAL); TextView name = createTitleView(false), info = createSubtitleView(false); textColumn.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Width 0 with weight 1 lets the text column take whatever space the number, logo and
			// star leave.
			LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); infoParams.setMargins(0, dp(4), 0, 0); textColumn.addView(info, infoParams); row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			TextView star = createFavoriteButton(); row.addView(star, new LinearLayout.LayoutParams(dp(tv ? 36 : 44), ViewGroup.LayoutParams.MATCH_PARENT)); row.setOnFocusChangeListener(new FocusScaleListener(this, dp(8), parent));
			holder = new ChannelViewHolder(row, numberView, logoView, letterView, name, info, star, false); holder.imageWidth = logoSize; holder.imageHeight = logoSize; setupClickListeners(holder); return holder;
		}
	}
	
	@Override public final void onBindViewHolder(ChannelViewHolder holder, int position) {
		// The selected flag drives the state_selected background set up in styleRow.
		Channel channel = (Channel) items.get(position); holder.channel = channel; boolean selected = channel.key.equals(selectedKey); holder.container.setSelected(selected);
		// Only live channels show their number. The initial is the first character upper-cased
		// with Locale.ROOT, and an empty name shows "K".
		String numberText = channel.isLive() ? String.valueOf(channel.number) : ""; holder.numberView.setText(numberText); String initial = channel.name.isEmpty() ? "K" : channel.name.substring(0, 1).toUpperCase(Locale.ROOT); holder.letterView.setText(initial); holder.nameView.setText(channel.name);
		// Season and episode are stored zero-based and shown one-based: season 0, episode 4 of
		// "Show" gives "Show · T1 E5". If either is negative, the series title or, when that is
		// empty, the group is used. Blank info leaves the category label alone. Otherwise info is
		// joined to it, so group "Esportes" on a live channel gives "Esportes  ·  TV ao vivo".
		String info = channel.groupName == null ? "" : channel.groupName; if ("series".equals(channel.getType())) { if (channel.season >= 0 && channel.episode >= 0) { info = channel.seriesTitle + " · T" + (channel.season + 1) + " E" + (channel.episode + 1); } else { info = channel.seriesTitle.isEmpty() ? channel.groupName : channel.seriesTitle; } } String category = info == null || info.trim().isEmpty() ? categoryLabel(channel.getType()) : info + "  ·  " + categoryLabel(channel.getType());
		// A favorite star is blue; a non-favorite is white over a poster image and grey on a list
		// row.
		holder.infoView.setText(category); boolean favorite = favorites.contains(channel.key); holder.favoriteView.setText(favorite ? "★" : "☆"); holder.favoriteView.setTextColor(favorite ? 0xFF0085FF : holder.poster ? Color.WHITE : 0xFF778092); 
		// The letter view is reset to visible on every bind. hideAction goes in as the loaded callback
		// and showAction as the failed one.
		holder.letterView.setVisibility(View.VISIBLE); ImageLoader.load(channel.logoUrl, holder.logoView, holder.imageWidth, holder.imageHeight, holder.hideAction, holder.showAction);
		// The spoken description starts with "Canal N." only for live channels, matching the
		// visible number.
		holder.container.setContentDescription((channel.isLive() ? "Canal " + channel.number + ". " : "") + channel.name + ". " + category + ". OK para abrir; pressione por mais tempo para corrigir a categoria.");
	}
	
	/**
	 * Clearing the tag means a still-pending load for this view no longer matches it, since
	 * ImageLoader.hasPendingLoad compares the view's tag with the waiting ImageTarget.
	 */
	@Override public final void onViewRecycled(ChannelViewHolder viewHolder) { ImageView logo = viewHolder.logoView; logo.setTag(null); logo.setImageDrawable(null); }
	
	/**
	 * clipToOutline clips the logo image to the rounded corners of the frame's background.
	 */
	public final FrameLayout createPosterFrame(boolean poster) {
		FrameLayout frame = new FrameLayout(activity); frame.setBackground(createRoundedBackground(0xFF1D2431, 0xFF303847, 1, poster ? 13 : 11)); frame.setClipToOutline(true); return frame;
	}
	
	/**
	 * Listeners and image callbacks are created once per holder, not on every bind; each handler
	 * receives this adapter and the holder, and the int picks its action.
	 */
	public final void setupClickListeners(ChannelViewHolder holder) {
		holder.favoriteView.setOnClickListener(new ChannelClickHandler(this, holder, 0));
		View container = holder.container;
		container.setOnClickListener(new ChannelClickHandler(this, holder, 1));
		container.setOnLongClickListener(new ChannelLongClickHandler(this, holder, 0));
		holder.hideAction = new VisibilityTask(holder, 0);
		holder.showAction = new VisibilityTask(holder, 1);
	}
	
	/**
	 * Rounds to the nearest pixel: at density 1.5, dp(84) is 126.
	 */
	public final int dp(float value) { return Math.round(value * density); }
	/**
	 * The star can be focused with a remote or keyboard but not in touch mode. Its background
	 * shows a blue stroke only while focused.
	 */
	public final TextView createFavoriteButton() { TextView star = createTextView("☆", isTv ? 20 : isLarge ? 24 : 21, 0xFF778092, Typeface.NORMAL); star.setGravity(Gravity.CENTER); star.setContentDescription("Alternar favorito"); star.setFocusable(true); star.setFocusableInTouchMode(false); star.setClickable(true); StateListDrawable states = new StateListDrawable(); states.addState(new int[] {android.R.attr.state_focused}, createRoundedBackground(0xFF272E3B, 0xFF0085FF, 1, 8)); states.addState(new int[0], createRoundedBackground(Color.TRANSPARENT, Color.TRANSPARENT, 0, 8)); star.setBackground(states); return star; }
	public final ImageView createPosterImage(boolean poster) { ImageView view = new ImageView(activity); view.setScaleType(poster ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE); if (!poster) view.setPadding(dp(4), dp(4), dp(4), dp(4)); return view; }
	/**
	 * A StateListDrawable uses the first state that matches, so focused is checked before selected
	 * and the plain background comes last. Both highlighted states look the same. Poster cards get
	 * slightly wider margins than list rows.
	 */
	public final void styleRow(LinearLayout row, int height, boolean poster) { StateListDrawable states = new StateListDrawable(); states.addState(new int[] {android.R.attr.state_focused}, createRoundedBackground(0xFF171C28, 0xFF0085FF, 2, 12)); states.addState(new int[] {android.R.attr.state_selected}, createRoundedBackground(0xFF171C28, 0xFF0085FF, 2, 12)); states.addState(new int[0], createRoundedBackground(0x9910141E, 0x33343B4B, 1, 12)); row.setBackground(states); row.setFocusable(true); row.setFocusableInTouchMode(false); row.setClickable(true); row.setClipToOutline(false); RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height); params.setMargins(dp(poster ? 5 : 4), dp(poster ? 6 : 4), dp(poster ? 5 : 4), dp(poster ? 6 : 4)); row.setLayoutParams(params); }
	
	/**
	 * Moves the selection to newKey and redraws the affected rows.
	 */
	public final void notifyMappedKeys(String newKey) {
		// A null key counts as empty, and an unchanged key returns without any redraw.
		String next = newKey == null ? "" : newKey; if (next.equals(selectedKey)) return; String previous = selectedKey; selectedKey = next;
		// Only rows holding the old or new key are redrawn. A key that appears in several
		// rows hits each of them.
		for (int i = 0; i < items.size(); i++) { String key = ((Channel) items.get(i)).key; if (key.equals(previous) || key.equals(next)) notifyItemChanged(i); }
	}
	
	/**
	 * Radius and stroke width are in dp; a stroke width of 0 or less draws no border.
	 */
	public final GradientDrawable createRoundedBackground(int color, int stroke, int strokeWidth, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), stroke); return drawable; }
	/**
	 * Poster subtitles are 10 on large layouts and 9 otherwise; list subtitles are 8.5 on TV, 10
	 * on large and 9 otherwise.
	 */
	public final TextView createSubtitleView(boolean poster) { TextView view = createTextView("", poster ? isLarge ? 10 : 9 : isTv ? 8.5f : isLarge ? 10 : 9, 0xFF858FA1, Typeface.NORMAL); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); return view; }
	public final TextView createTextView(String text, float size, int color, int style) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.DEFAULT, style); return view; }
	/**
	 * Poster titles may wrap to two lines and list titles keep one, each ending in an ellipsis
	 * when cut.
	 */
	public final TextView createTitleView(boolean poster) { TextView view = createTextView("", poster ? isLarge ? 13.5f : 12 : isTv ? 11 : isLarge ? 14 : 12.5f, 0xFFEDF0F5, Typeface.BOLD); view.setMaxLines(poster ? 2 : 1); view.setEllipsize(TextUtils.TruncateAt.END); return view; }
}
