/*
 * Shows one catalog item in a small embedded player next to its logo, type badge, title and group,
 * with buttons for fullscreen, favorites, previous and next channel, and going back. onCreate
 * looks up the item from the "content_id" extra through CatalogDatabase and sends streams with the
 * series prefix to SeriesActivity. Otherwise it builds the whole layout in code, then creates the
 * player and loads the item. loadChannel and updateDetails run again whenever switchChannel moves
 * along the ordered "live_ids" list, which dispatchKeyEvent triggers from media and channel keys.
 * The player exists only between start and stop: onStop releases it and nulls the field, and
 * onResume rebuilds it for the current channel.
 */
package br.com.lorvevo.m3uplayer;

import app.auth.AuthWorker;
import app.dispatch.JobTask;

import app.media.MediaUtils;

import app.ui.BackgroundExecutor;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.FocusHandler;
import app.ui.ImageLoader;
import app.ui.PreviewActivityClickListener;
import app.ui.PreviewErrorHandler;
import app.ui.TrialUsageTimer;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Tela de pré-visualização: mostra logo, título e descrição do item, reproduz o
 * conteúdo em miniatura e permite abrir em tela cheia, alternar favoritos e
 * trocar de canal.
 */
public final class PreviewActivity extends Activity {
    /**
     * Lower bound for list indices in switchChannel; the -1 that indexOf returns for a missing key
     * falls below it.
     */
    public static final int DEFAULT_INT = 0;

    /**
     * Item currently shown; switchChannel reassigns it, and it stays null only when the lookup
     * failed, in which case the activity finishes.
     */
    public Channel channel;
    /**
     * Ordered keys used for previous and next; stays empty unless the intent carries "live_ids",
     * and an empty list disables switching.
     */
    public ArrayList liveIds = new ArrayList();
    public CatalogDatabase repository;
    /**
     * Created by setupPlayer and set to null in onStop and onDestroy, so every use checks for null
     * first.
     */
    public ExoPlayer player;
    public PlayerView playerView;
    public ImageView logoView;
    public Button fullscreenButton;
    public Button favoriteButton;
    public TextView badgeView;
    public TextView titleView;
    public TextView subtitleView;
    /**
     * True when MediaUtils.isTvDevice reports a TV; selects larger sizes and forces the
     * side-by-side layout.
     */
    public boolean isTablet;
    public TrialUsageTimer refreshTimer;

    /**
     * Maps the item type to a Portuguese label; null or any unknown type yields "Outro", e.g.
     * typeLabel("radio") gives "Outro".
     */
    public static String typeLabel(String type) {
        if ("live".equals(type)) return "TV ao vivo";
        if ("movie".equals(type)) return "Filme";
        if ("series".equals(type)) return "Série";
        return "Outro";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF0B0D14);
        getWindow().setNavigationBarColor(0xFF0B0D14);
        repository = CatalogDatabase.getInstance(this);
        refreshTimer = new TrialUsageTimer(this);
        isTablet = MediaUtils.isTvDevice(this);

        // The default list is replaced only when the extra is present, so a missing extra leaves
        // switching disabled.
        ArrayList extra = getIntent().getStringArrayListExtra("live_ids");
        if (extra != null) liveIds = extra;
        String id = getIntent().getStringExtra("content_id");
        // A missing id and an id no longer in the database both reach the toast and finish below,
        // before any view is built.
        channel = id == null ? null : repository.getItem(id);
        if (channel == null) {
            Toast.makeText(this, "Este conteúdo não está mais disponível.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (channel.streamUrl != null && channel.streamUrl.startsWith("lorvevo-series:")) {
            // Séries abrem a tela da série.
            startActivity(new Intent(this, SeriesActivity.class).putExtra("series_id", channel.key));
            // The key is forwarded as "series_id"; finishing removes this screen from the back
            // stack, and the return skips building the layout and player.
            finish();
            return;
        }

        // TV devices always take the horizontal layout whatever the orientation; phones go
        // horizontal only in landscape.
        boolean landscape = isTablet || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Padding is given in dp and converted per device: 24 and 20 dp on TV, 12 dp on every side
        // otherwise.
        root.setPadding(dpToPx(isTablet ? 24f : 12f), dpToPx(isTablet ? 20f : 12f), dpToPx(isTablet ? 24f : 12f), dpToPx(isTablet ? 20f : 12f));
        root.setBackgroundColor(0xFF0B0D14);

        FrameLayout playerFrame = new FrameLayout(this);
        playerFrame.setBackground(createBackground(0xFF000000, 0xFF303746, 1, isTablet ? 16 : 12));
        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(false);
        playerView.setControllerHideOnTouch(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // Mantém o último frame visível quando o player é desconectado.
        playerView.setKeepContentOnPlayerReset(true);
        playerFrame.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dpToPx(isTablet ? 24f : 4f), dpToPx(isTablet ? 4f : 14f), 0, 0);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        logoView = new ImageView(this);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int logoSize = dpToPx(isTablet ? 72f : 52f);
        header.addView(logoView, new LinearLayout.LayoutParams(logoSize, logoSize));

        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.VERTICAL);
        badgeView = createTextView("", isTablet ? 11 : 9, 0xFF0085FF, Typeface.BOLD);
        badgeView.setLetterSpacing(0.08f);
        titleView = createTextView("", isTablet ? 23 : 17, 0xFFFFFFFF, Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = createTextView("", isTablet ? 12 : 10, 0xFF929BAE, Typeface.NORMAL);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(badgeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        heading.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        heading.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headingLp.setMargins(dpToPx(12f), 0, 0, 0);
        header.addView(heading, headingLp);
        details.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView note = createTextView(isTablet ? "Pré-visualização. Use OK nos botões ou abra em tela cheia para assistir com os controles completos."
                : "Pré-visualização do canal. Você pode favoritar, trocar de canal ou abrir em tela cheia.", isTablet ? 11 : 10, 0xFFA3ABB9, Typeface.NORMAL);
        note.setLineSpacing(0, 1.25f);
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteLp.setMargins(0, dpToPx(16f), 0, dpToPx(14f));
        details.addView(note, noteLp);

        fullscreenButton = createButton("⛶  Assistir em tela cheia", true);
        // Each button gets the same listener class with its own index, 0 to 4 in layout order,
        // which tells the handlers apart.
        fullscreenButton.setOnClickListener(new PreviewActivityClickListener(this, 0));
        details.addView(fullscreenButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(isTablet ? 54f : 48f)));

        favoriteButton = createButton("☆  Favoritar", false);
        favoriteButton.setOnClickListener(new PreviewActivityClickListener(this, 1));
        LinearLayout.LayoutParams favoriteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(isTablet ? 50f : 46f));
        favoriteLp.setMargins(0, dpToPx(9f), 0, 0);
        details.addView(favoriteButton, favoriteLp);

        LinearLayout navigation = new LinearLayout(this);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        Button previous = createButton("‹  Anterior", false);
        previous.setOnClickListener(new PreviewActivityClickListener(this, 2));
        Button next = createButton("Próximo  ›", false);
        next.setOnClickListener(new PreviewActivityClickListener(this, 3));
        navigation.addView(previous, new LinearLayout.LayoutParams(0, dpToPx(isTablet ? 48f : 44f), 1f));
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, dpToPx(isTablet ? 48f : 44f), 1f);
        nextLp.setMargins(dpToPx(8f), 0, 0, 0);
        navigation.addView(next, nextLp);
        LinearLayout.LayoutParams navigationLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        navigationLp.setMargins(0, dpToPx(9f), 0, 0);
        details.addView(navigation, navigationLp);

        Button back = createButton("←  Voltar para a lista", false);
        back.setOnClickListener(new PreviewActivityClickListener(this, 4));
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(isTablet ? 48f : 44f));
        backLp.setMargins(0, dpToPx(9f), 0, 0);
        details.addView(back, backLp);

        if (landscape) {
            // Weights split the width between player and details: on TV 1.75 to .85, about 67% for
            // the player; on phones 1.45 to 1.
            root.addView(playerFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isTablet ? 1.75f : 1.45f));
            root.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isTablet ? .85f : 1f));
        } else {
            // Portrait height is 16:9 of the screen width minus the 24 dp of side padding, with a
            // 190 dp floor. For example, 1080 px wide at density 2 gives width 1032, and 1032*9/16
            // = 580.5 rounds to 581, above the 380 px floor.
            int width = getResources().getDisplayMetrics().widthPixels - dpToPx(24f);
            int height = Math.max(dpToPx(190f), Math.round(width * 9f / 16f));
            root.addView(playerFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            // Details take the remaining height through weight 1 over a zero base height.
            root.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        setContentView(root);
        // The player is created only after the views exist, because setupPlayer attaches it to
        // playerView; loadChannel must come after, since it returns early while player is null.
        setupPlayer();
        fullscreenButton.requestFocus();
        loadChannel();
    }

    /**
     * Creates a fresh player, attaches it to the view, registers PreviewErrorHandler and moves
     * focus back to the fullscreen button. Callers must follow with loadChannel, which supplies
     * the media.
     */
    public final void setupPlayer() {
        player = MediaUtils.createPlayer(this);
        playerView.setPlayer(player);
        player.addListener(new PreviewErrorHandler(this));
        fullscreenButton.requestFocus();
    }

    /**
     * Does nothing without both a channel and a player, so a call before setupPlayer or after
     * onStop is a no-op.
     */
    public final void loadChannel() {
        if (channel == null || player == null) return;
        // Para a reprodução atual e remove todos os itens da fila antes de definir o novo fluxo.
        player.stop();
        player.clearMediaItems();
        // The media comes from the channel's stream URL; prepare starts loading, while play on its
        // own would only mark the player to play once prepared.
        player.setMediaItem(MediaUtils.createMediaItem(channel.streamUrl));
        player.prepare();
        player.play();
        final Channel loadedChannel = channel;
        // Live channels skip the background job. The task receives the Channel as it is at this
        // call, so a later switch does not change which item it gets.
        if (!loadedChannel.isLive()) BackgroundExecutor.execute(new JobTask(this, loadedChannel, 18));
        updateDetails();
    }

    public final void updateDetails() {
        if (channel == null) return;
        // The badge shows "CANAL" plus the number for live items, otherwise the uppercased type
        // label such as "FILME".
        badgeView.setText(channel.isLive() ? "CANAL " + channel.number : typeLabel(channel.getType()).toUpperCase());
        titleView.setText(channel.name);
        // A blank or null group falls back to "MediaBox"; e.g. group "  Esportes " on a live item
        // gives "Esportes  ·  TV ao vivo".
        String description = channel.groupName == null || channel.groupName.trim().isEmpty() ? "MediaBox" : channel.groupName.trim();
        subtitleView.setText(description + "  ·  " + typeLabel(channel.getType()));
        // Clearing first means that if the loader sets nothing for this channel, the previous
        // channel's logo is not left showing.
        logoView.setImageDrawable(null);
        ImageLoader.load(channel.logoUrl, logoView);
        // Favorite state is read again from the database on each call, so onResume picks up
        // changes made while the screen was away.
        boolean favorite = repository.isFavorite(channel.key);
        favoriteButton.setText(favorite ? "★  Remover dos favoritos" : "☆  Adicionar aos favoritos");
    }

    /**
     * direction is +1 or -1 from dispatchKeyEvent; only a live channel whose key is in liveIds can
     * move to a neighbour.
     */
    public final void switchChannel(int direction) {
        if (channel == null || !channel.isLive() || liveIds.isEmpty()) return;
        // E.g. with liveIds [a, b, c], current c and direction +1, current is 2 and target 3
        // equals the size, so the toast shows. A key not in the list gives current -1 and the same
        // toast.
        int current = liveIds.indexOf(channel.key);
        int target = current + direction;
        if (current < DEFAULT_INT || target < DEFAULT_INT || target >= liveIds.size()) {
            Toast.makeText(this, "Não há outro canal nessa direção.", Toast.LENGTH_SHORT).show();
            return;
        }
        Channel nextChannel = repository.getItem((String) liveIds.get(target));
        // Returns silently if the target key is no longer in the database, and the current channel
        // keeps playing.
        if (nextChannel == null) return;
        channel = nextChannel;
        loadChannel();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events on live channels are intercepted. Both key pairs are consumed even
        // when switchChannel only shows its toast, and every other event goes to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && channel != null && channel.isLive()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) {
                switchChannel(1);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                switchChannel(-1);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Pairs with onPause, which records usage and removes the pending reminder callback from
        // the timer's handler.
        if (refreshTimer != null) refreshTimer.scheduleReminder();
        // After onStop has released the player it is rebuilt here; on first start onCreate has
        // already created it, so only play runs.
        if (player == null && channel != null) {
            setupPlayer();
            loadChannel();
        } else if (player != null) {
            // Retoma a reprodução do player existente.
            player.play();
        }
        // Refreshes the labels and favorite text each time the screen comes back.
        if (channel != null) updateDetails();
    }

    @Override
    public final void onStop() {
        // Libera o player ao sair da tela.
        if (player != null) {
            // The view is detached before release so it does not keep a released player. Nulling
            // the field makes onResume build a new one.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override
    public final void onPause() {
        // Usage is recorded and the reminder callback removed here, so the reminder cannot fire
        // while the screen is paused; onResume schedules it again.
        if (refreshTimer != null) {
            refreshTimer.recordUsage();
            refreshTimer.handler.removeCallbacks(refreshTimer.reminderRunnable);
        }
        if (player != null) player.pause();
        // Runs on every pause with the application context rather than the activity.
        BackgroundExecutor.execute(new AuthWorker(getApplicationContext(), 5));
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Releases a player still held at destruction; after a normal onStop the field is already
        // null and this is skipped.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * primary selects the blue filled style with dark text; other buttons get a dark fill with a
     * grey outline, and both use 11 dp corners.
     */
    public final Button createButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(isTablet ? 12f : 10.5f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? 0xFF11150D : 0xFFFFFFFF);
        button.setFocusable(true);
        // Focusable for D-pad navigation but not in touch mode, so a tap clicks at once instead of
        // first taking focus.
        button.setFocusableInTouchMode(false);
        button.setBackground(createBackground(primary ? 0xFF0085FF : 0xFF171C28, primary ? 0xFF0085FF : 0xFF343B4B, 1, 11));
        button.setOnFocusChangeListener(new FocusHandler(this, primary, 0));
        return button;
    }

    public final TextView createTextView(String text, float size, int color, int style) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Radius and stroke width are given in dp and converted here; a stroke width of 0 or less
     * leaves the shape without an outline.
     */
    public final GradientDrawable createBackground(int fillColor, int strokeColor, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dpToPx(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dpToPx(strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel; e.g. 12 dp at density 2.625 is 31.5 and becomes 32.
     */
    public final int dpToPx(float value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
