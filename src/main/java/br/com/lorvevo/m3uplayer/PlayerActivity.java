/*
 * Plays one catalog item, either a live channel or an on-demand video, full screen with a control
 * overlay built in code, and turns remote and keyboard keys into channel changes, overlay
 * visibility and playback commands. onCreate reads the item key, the live list order and the start
 * offset from the intent, then builds the views, creates the player and hands off to loadCurrent.
 * loadCurrent prepares the stream and chooses between playing at once, seeking to a given offset,
 * or asking whether to resume saved progress. currentChannel, channelIds, channelInput and
 * controlsVisible are shared by the key handler, the button listeners and the lifecycle methods,
 * and uiHandler holds the delayed tasks that must be cancelled when state changes. onPause
 * snapshots position and play intent, onStop releases the player, and onResume rebuilds it, while
 * on-demand progress is written on a background executor through savePosition and
 * saveWatchProgress.
 */
package br.com.lorvevo.m3uplayer;

import app.auth.AuthWorker;

import input.PositionSaveTask;

import app.ui.TrialUsageTimer;
import app.ui.BackgroundExecutor;
import app.ui.WatchProgress;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.ImageLoader;
import app.ui.DialogBuilder;
import app.ui.PlayerTask;
import app.ui.HistorySaveTask;
import app.ui.PlayerControlClickListener;
import app.ui.NextEpisodeLoader;
import app.ui.PlayerEpisodeFocusListener;
import app.ui.PlayerCancelListener;
import app.ui.PlayerEventListener;
import app.ui.DialogAnswerListener;
import app.ui.NavigationClickListener;

import app.media.MediaUtils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.ui.PlayerView;

public final class PlayerActivity extends Activity {
    /**
     * Upper bound on typed channel digits. A digit typed while six are already held starts a new
     * number, which also keeps the parsed value far below the int limit.
     */
    public static final int MAX_CHANNEL_INPUT_LENGTH = 6;

    /**
     * Main-thread handler for every delayed task here: auto-hide, digit reset and the load tasks.
     * Cancelling works only when the same Runnable instance is passed back to removeCallbacks.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public PlayerView playerView;
    public FrameLayout rootLayout;
    public LinearLayout controlsLayout;
    public LinearLayout infoRow;
    public LinearLayout buttonRow;
    public ImageView logoView;
    public TextView categoryText;
    public TextView titleText;
    public TextView subtitleText;
    public TextView favoriteIcon;
    public TextView channelNumberView;
    public Button previousButton;
    public Button playPauseButton;
    public Button nextButton;
    public Button listButton;
    public Button favoriteButton;
    public Button fullscreenButton;

    public Button rotateButton;
    public ExoPlayer player;
    public CatalogDatabase repository;
    public TrialUsageTimer sensorHelper;
    /**
     * Keys of the live list this player was opened from, in order. A key's index plus one is the
     * number typed on the remote, and the same order drives previous/next switching. It stays
     * empty unless the intent carries "live_ids".
     */
    public ArrayList<String> channelIds = new ArrayList<>();
    public Channel currentChannel;
    /**
     * Digits typed so far. While it is non-empty the centered number badge is showing, and
     * OK/Enter and Back act on the digits before anything else.
     */
    public String channelInput = "";

    /**
     * Set by showControls and cleared by hideControls. Key handling branches on it, so
     * hideControls clears it when the fade starts, not when the fade ends.
     */
    public boolean controlsVisible;
    public boolean isFullscreen;
    /**
     * Snapshot written by onPause and read by onResume: whether recovery is needed, the play/pause
     * intent to restore, and the position to seek to for on-demand items.
     */
    public boolean resumeNeeded;
    public boolean playWhenReady;
    public boolean isNarrow;
    public boolean fromPreview;
    public long savedPosition;

    /**
     * One-shot start offset from the intent. loadCurrent clears it on first use, so later reloads
     * in this activity do not jump back to it.
     */
    public long resumePosition;

    /**
     * Reset to zero each time loadCurrent loads an item.
     */
    public int retryCount;
    /**
     * Kept as final instances so loadCurrent and onPause can cancel exactly these posted
     * runnables.
     */
    public final PlayerTask loadTask = new PlayerTask(this, 2);
    public final PlayerTask pendingLoadTask = new PlayerTask(this, 3);
    public final PlayerTask hideControlsTask = new PlayerTask(this, 0);
    /**
     * Replaced on every digit press, so only the most recently posted instance ever needs
     * cancelling.
     */
    public PlayerTask channelInputResetTask;

    public boolean isTv;
    public final PositionSaveTask positionSaveTask = new PositionSaveTask(2, this);

    /**
     * Setup order matters here. If the item can't be found, the activity finishes before any view
     * or player exists, which is why later callbacks check for null player and views. buildUi must
     * run before the player is created because the player is attached to playerView. setFullscreen
     * runs after buildUi so the insets controller targets playerView and the fullscreen button
     * label is updated.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        repository = CatalogDatabase.getInstance(this);
        sensorHelper = new TrialUsageTimer(this);
        this.isTv = MediaUtils.isTvDevice(this);
        // Only non-TV devices narrower than 700 dp count as narrow. TVs use the wide layout at any
        // width.
        isNarrow = !isTv && getResources().getConfiguration().screenWidthDp < 700;

        if (isTv) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        ArrayList<String> extra = getIntent().getStringArrayListExtra("live_ids");
        if (extra != null) {
            channelIds = extra;
        }
        // A negative offset from the caller is clamped to 0, which loadCurrent treats as "no
        // offset".
        resumePosition = Math.max(0L, getIntent().getLongExtra("start_position", 0L));
        fromPreview = getIntent().getBooleanExtra("from_preview", false);
        String contentId = getIntent().getStringExtra("content_id");
        // A missing "content_id" skips the lookup and goes straight to the not-available toast.
        currentChannel = contentId == null ? null : repository.getItem(contentId);
        if (currentChannel == null) {
            Toast.makeText(this, "Este conteúdo não está mais disponível.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        buildUi();
        player = MediaUtils.createPlayer(this);
        playerView.setPlayer(player);
        player.addListener(new PlayerEventListener(this));
        setFullscreen(true);
        // Only this first load passes true. Switching channels by key or by number passes false,
        // so no resume dialog appears there.
        loadCurrent(true);
        showControls(false);
    }

    /**
     * Builds the view tree in code, stacked inside rootLayout from bottom to top: the video
     * surface, a full-screen control overlay, and a centered channel-number badge. All sizes are
     * fixed from isNarrow and isTv as they are when this runs.
     */
    private void buildUi() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        // The built-in controller is off because the overlay built below replaces it. The view
        // stays focusable so focus has somewhere to go when the overlay hides.
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setFocusable(true);
        // Not focusable in touch mode, so a tap on the video fires the click at once instead of
        // first taking focus.
        playerView.setFocusableInTouchMode(false);
        playerView.setContentDescription("Player PrismaPlay. Toque ou pressione OK para mostrar os controles.");
        // A tap on the video uses the same listener class as the buttons, with its own index.
        playerView.setOnClickListener(new PlayerControlClickListener(this, 7));
        rootLayout.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        controlsLayout = new LinearLayout(this);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding picks between two sets, e.g. a narrow phone gets 10/10/10/12 dp (left, top,
        // right, bottom) and everything else 20/18/20/20 dp.
        controlsLayout.setPadding(dp(isNarrow ? 10 : 20), dp(isNarrow ? 10 : 18), dp(isNarrow ? 10 : 20), dp(isNarrow ? 12 : 20));
        GradientDrawable controlsBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xC9000000, 0x25000000, 0x25000000, 0xDD000000}
        );
        controlsBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        controlsLayout.setBackground(controlsBackground);
        // The overlay itself consumes no touches, so a tap on its empty areas falls through to
        // playerView underneath, which owns the click listener.
        controlsLayout.setClickable(false);
        rootLayout.addView(controlsLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        infoRow = new LinearLayout(this);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.setPadding(dp(isNarrow ? 12 : 16), dp(isNarrow ? 9 : 11), dp(isNarrow ? 12 : 18), dp(isNarrow ? 9 : 11));
        infoRow.setBackground(roundedBackground(0xDD10141D, 0x883C4657, 1, isNarrow ? 12 : 14));
        logoView = new ImageView(this);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Square logo: 42 dp on narrow screens, otherwise 58 dp on TV and 50 dp elsewhere.
        infoRow.addView(logoView, new LinearLayout.LayoutParams(dp(isNarrow ? 42 : (isTv ? 58 : 50)), dp(isNarrow ? 42 : (isTv ? 58 : 50))));

        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        categoryText = createTextView("", isNarrow ? 9 : 10, 0xFF0085FF, Typeface.BOLD);
        categoryText.setLetterSpacing(0.08f);
        titleText = createTextView("", isNarrow ? 14 : (isTv ? 20 : 16), Color.WHITE, Typeface.BOLD);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        subtitleText = createTextView("", isNarrow ? 9 : 10, 0xFFA3ABB9, Typeface.NORMAL);
        subtitleText.setSingleLine(true);
        subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(categoryText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textColumn.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textColumn.addView(subtitleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 gives the text column whatever is left between logo and star,
        // so long titles are cut with an ellipsis instead of pushing the star out.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(dp(isNarrow ? 9 : 12), 0, dp(12), 0);
        infoRow.addView(textColumn, textParams);

        favoriteIcon = createTextView("☆", isNarrow ? 20 : 24, 0xFF0085FF, Typeface.BOLD);
        favoriteIcon.setGravity(Gravity.CENTER);
        infoRow.addView(favoriteIcon, new LinearLayout.LayoutParams(dp(42), dp(42)));

        // Narrow screens stretch the info card across the width. Others get a fixed 590 dp on TV
        // or 480 dp otherwise, anchored at the start.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                isNarrow ? ViewGroup.LayoutParams.MATCH_PARENT : dp(isTv ? 590 : 480),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        infoParams.gravity = Gravity.START;
        controlsLayout.addView(infoRow, infoParams);

        View spacer = new View(this);
        // Zero-height view with weight 1 takes all spare vertical space, pinning the info card to
        // the top and the button row to the bottom.
        controlsLayout.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(dp(6), dp(7), dp(6), dp(7));
        buttonRow.setBackground(roundedBackground(0xE6121620, 0x883B4656, 1, 15));

        // Each button gets a distinct index on the shared click listener class, counting up from 0
        // in the order the buttons appear.
        previousButton = createButton("‹  Anterior");
        previousButton.setOnClickListener(new PlayerControlClickListener(this, 0));
        addControlButton(previousButton, isTv ? 132 : 104);

        playPauseButton = createButton("Ⅱ  Pausar");
        playPauseButton.setOnClickListener(new PlayerControlClickListener(this, 1));
        addControlButton(playPauseButton, isTv ? 124 : 98);

        nextButton = createButton("Próximo  ›");
        nextButton.setOnClickListener(new PlayerControlClickListener(this, 2));
        addControlButton(nextButton, isTv ? 132 : 104);

        listButton = createButton("⌂  Lista");
        listButton.setOnClickListener(new PlayerControlClickListener(this, 3));
        addControlButton(listButton, isTv ? 116 : 88);

        favoriteButton = createButton("☆  Favoritar");
        favoriteButton.setOnClickListener(new PlayerControlClickListener(this, 4));
        addControlButton(favoriteButton, isTv ? 142 : 108);

        fullscreenButton = createButton("⛶  Tela cheia");
        fullscreenButton.setOnClickListener(new PlayerControlClickListener(this, 5));
        addControlButton(fullscreenButton, isTv ? 148 : 112);

        // Botão de rotação — apenas celulares
        if (!isTv) {
            // On TV this field stays null, so any code that touches rotateButton must check for
            // null.
            rotateButton = createButton("↻  Girar");
            rotateButton.setOnClickListener(new PlayerControlClickListener(this, 6));
            addControlButton(rotateButton, 92);
        }

        // The row sits in a horizontal scroller because up to seven buttons of 88–148 dp plus 8 dp
        // of margins each can be wider than a phone screen. There they scroll instead of being
        // clipped.
        HorizontalScrollView buttonScroll = new HorizontalScrollView(this);
        buttonScroll.setHorizontalScrollBarEnabled(false);
        buttonScroll.setFillViewport(false);
        buttonScroll.addView(buttonRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout.LayoutParams buttonScrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonScrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        controlsLayout.addView(buttonScroll, buttonScrollParams);

        channelNumberView = createTextView("", isNarrow ? 38 : 48, Color.WHITE, Typeface.BOLD);
        channelNumberView.setGravity(Gravity.CENTER);
        channelNumberView.setPadding(dp(28), dp(11), dp(28), dp(11));
        channelNumberView.setBackground(roundedBackground(0xEE0B0D14, 0xFF0085FF, 2, 16));
        // Hidden until a digit is typed. dispatchKeyEvent, submitChannelNumber and onBackPressed
        // toggle it.
        channelNumberView.setVisibility(View.GONE);
        rootLayout.addView(channelNumberView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));

        setContentView(rootLayout);
    }

    /**
     * Loads currentChannel into the player and picks how playback starts. Live items play at once.
     * An explicit resumePosition seeks there. Otherwise saved history decides between playing from
     * the start and pausing behind a resume dialog. It does nothing until both player and item
     * exist.
     */
    public final void loadCurrent(boolean offerResume) {
        if (player == null || currentChannel == null) {
            return;
        }

        // Cancels load tasks posted for the previous item so they can't act on the new one, and
        // starts the retry count over.
        uiHandler.removeCallbacks(loadTask);
        uiHandler.removeCallbacks(pendingLoadTask);
        retryCount = 0;
        player.setMediaItem(MediaUtils.createMediaItem(currentChannel.streamUrl));
        player.prepare();
        updateInfo();

        if (currentChannel.isLive()) {
            player.play();
            return;
        }

        // The offset is cleared before seeking so later reloads start normally.
        if (resumePosition > 0) {
            long start = resumePosition;
            resumePosition = 0;
            recordHistory(currentChannel);
            player.seekTo(start);
            player.play();
            return;
        }

        WatchProgress saved = repository.getHistoryEntry(currentChannel.key);
        // Plays from the start when resume isn't offered, there is no history, the item was
        // finished, or the saved position is 10 s or less. For example, 8,000 ms plays from the
        // start, while 10,001 ms with offerResume shows the dialog.
        if (!offerResume || saved == null || saved.completed || saved.positionMs <= 10_000) {
            recordHistory(currentChannel);
            player.play();
            return;
        }

        // The item is already prepared, so pausing here holds it at the start while the dialog
        // waits for an answer.
        player.pause();
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.title = "Continuar assistindo?";
        // Shown as hours:minutes with seconds dropped. For example, positionMs 3,725,000 gives 62
        // minutes, shown as "1:02".
        long minutes = Math.max(0L, saved.positionMs / 60000L);
        dialog.message = "Você parou em " + String.format(Locale.ROOT, "%d:%02d", minutes / 60L, minutes % 60L) + ".";
        dialog.negativeText = "Assistir desde o início";
        dialog.negativeListener = new NavigationClickListener(this, 2);
        dialog.positiveText = "Continuar de onde parou";
        dialog.positiveListener = new DialogAnswerListener(this, saved, 5);
        dialog.cancelListener = new PlayerCancelListener(this, saved);
        dialog.show();
    }

    /**
     * Does nothing for null or live items. On-demand items hand a NextEpisodeLoader to the
     * background executor so the main thread is not blocked.
     */
    public final void recordHistory(Channel channel) {
        if (channel != null && !channel.isLive()) {
            BackgroundExecutor.execute(new NextEpisodeLoader(this, channel, 0));
        }
    }

    /**
     * Moves to the neighbouring live channel in channelIds, with direction +1 or -1. It is ignored
     * for on-demand items or an empty list.
     */
    public final void switchChannel(int direction) {
        if (currentChannel == null || !currentChannel.isLive() || channelIds.isEmpty()) {
            return;
        }
        int current = channelIds.indexOf(currentChannel.key);
        int next = current + direction;
        // current is -1 when the playing channel is not in the list. At the ends, e.g. index 4 of
        // 5 with +1 gives next = 5, which is past the end, so a toast is shown instead.
        if (current < 0 || next < 0 || next >= channelIds.size()) {
            Toast.makeText(this, "Não há outro canal nessa direção.", Toast.LENGTH_SHORT).show();
            return;
        }
        Channel nextChannel = repository.getItem(channelIds.get(next));
        if (nextChannel == null) {
            Toast.makeText(this, "Este canal não está mais disponível.", Toast.LENGTH_SHORT).show();
            return;
        }
        currentChannel = nextChannel;
        // false suppresses the resume dialog, which only applies to on-demand items anyway.
        loadCurrent(false);
        showControls(false);
    }

    /**
     * Fades the overlay out over 220 ms. Repeated calls return early because the flag is cleared
     * first, and any pending auto-hide is cancelled so it can't fire again.
     */
    public final void hideControls() {
        if (controlsLayout == null || !controlsVisible) {
            return;
        }
        controlsVisible = false;
        uiHandler.removeCallbacks(hideControlsTask);
        controlsLayout.animate()
                .alpha(0f)
                .setDuration(220)
                .withEndAction(new PlayerTask(this, 5))
                .start();
        if (playerView != null) {
            // Moves focus back to the video so it does not stay on a button inside the faded
            // overlay.
            playerView.requestFocus();
        }
    }

    /**
     * Coming from a preview, leaving fullscreen means saving progress and closing the activity.
     * TVs stay fullscreen. On phones, entering fullscreen while in portrait also requests sensor
     * landscape.
     */
    public final void toggleFullscreen() {
        if (fromPreview && isFullscreen) {
            savePosition();
            finish();
            return;
        }
        if (isTv) {
            setFullscreen(true);
            return;
        }
        setFullscreen(!isFullscreen);
        if (isFullscreen && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Records the mode, lets content draw behind the system bars when fullscreen, and hides the
     * bars with swipe-to-reveal behaviour.
     */
    public final void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), !fullscreen);
        // PlayerView is a FrameLayout, so it can take the same slot. rootLayout is the fallback
        // when playerView has not been built.
        FrameLayout insetsView = playerView;
        if (insetsView == null) {
            insetsView = rootLayout;
        }
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), insetsView);
        if (fullscreen) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else if (!isTv) {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }

        // Null before buildUi has run.
        if (fullscreenButton != null) {
            fullscreenButton.setText(fullscreen ? "▣  Sair cheia" : "⛶  Tela cheia");
        }
    }

    /**
     * Makes the overlay fully visible, refreshes item info and the play/pause label, and restarts
     * the auto-hide timer. Focus goes to play/pause only when asked, which the key handler does so
     * the remote lands on a button.
     */
    public final void showControls(boolean requestButtonFocus) {
        if (controlsLayout == null) {
            return;
        }
        controlsVisible = true;
        controlsLayout.setVisibility(View.VISIBLE);
        // Alpha is reset because hideControls leaves the overlay faded to 0.
        controlsLayout.setAlpha(1f);
        updateInfo();
        updatePlayPauseLabel();
        scheduleHideControls();
        if (requestButtonFocus && playPauseButton != null) {
            playPauseButton.requestFocus();
        }
    }

    /**
     * Auto-hide is armed only while the player is actually playing, so while paused or buffering
     * the overlay stays until it is dismissed. Each call replaces the previous 4.5 s countdown.
     */
    public final void scheduleHideControls() {
        uiHandler.removeCallbacks(hideControlsTask);
        if (player != null && player.isPlaying()) {
            uiHandler.postDelayed(hideControlsTask, 4500L);
        }
    }

    /**
     * Shared button style. Buttons are focusable for D-pad navigation but not in touch mode, so
     * one tap clicks right away. All of them share one focus listener instance type.
     */
    public final Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(isTv ? 11 : 9.5f);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setBackground(roundedBackground(0xFF171C28, 0xFF3A4352, 1, 10));
        button.setOnFocusChangeListener(new PlayerEpisodeFocusListener(0, this));
        return button;
    }

    public final void addControlButton(Button button, int widthDp) {
        // Width comes from the caller in dp. Height is 50 dp on TV and 44 dp elsewhere, with 4 dp
        // on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(widthDp), dp(isTv ? 50 : 44));
        params.setMargins(dp(4), 0, dp(4), 0);
        buttonRow.addView(button, params);
    }

    public final TextView createTextView(String text, float sizeSp, int color, int style) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.DEFAULT, style);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    /**
     * Rounded fill with an optional border. A strokeDp of 0 or less draws no border.
     */
    public final GradientDrawable roundedBackground(int fillColor, int strokeColor, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 1.5, dp(9) is
     * 13.5, which rounds to 14 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Runs when the activity handles a configuration change itself. It recomputes isNarrow,
     * re-hides the bars on TV, and refreshes the overlay if it is showing.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isNarrow = !isTv && newConfig.screenWidthDp < 700;
        if (isTv) {
            setFullscreen(true);
        }
        if (controlsVisible) {
            showControls(false);
        }
    }

    /**
     * Handles key-down events in priority order: digits, then OK with pending digits, then channel
     * keys, then D-pad actions, then media keys. Key-up events and anything not consumed go to the
     * default dispatch, which moves focus and clicks buttons.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        int key = event.getKeyCode();
        int digit = -1;
        // Digits from both the top row and the numeric keypad map to 0–9.
        if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
            digit = key - KeyEvent.KEYCODE_0;
        } else if (key >= KeyEvent.KEYCODE_NUMPAD_0 && key <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = key - KeyEvent.KEYCODE_NUMPAD_0;
        }

        // Number keys build up a channel number while a live channel is playing
        if (digit >= 0) {
            // Digits are consumed even when the item is not live, so they never reach focused
            // views, but they build a number only on live channels.
            if (currentChannel != null && currentChannel.isLive()) {
                // For example, with "123456" held, pressing 7 clears the input and leaves "7".
                if (channelInput.length() >= MAX_CHANNEL_INPUT_LENGTH) {
                    channelInput = "";
                }
                channelInput += digit;
                channelNumberView.setText(channelInput);
                channelNumberView.setVisibility(View.VISIBLE);
                uiHandler.removeCallbacks(channelInputResetTask);
                // Every digit restarts the 1.6 s window with a fresh task.
                channelInputResetTask = new PlayerTask(this, 4);
                uiHandler.postDelayed(channelInputResetTask, 1600);
            }
            return true;
        }

        // Checked before the show-controls branch, so OK while digits are pending submits the
        // number instead of opening the overlay.
        if (!channelInput.isEmpty() && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            submitChannelNumber();
            return true;
        }

        // Channel and media next/previous keys are consumed even when switchChannel ignores them,
        // e.g. for on-demand items.
        if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT) {
            switchChannel(1);
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            switchChannel(-1);
            return true;
        }
        // Left/right change channels only while the overlay is hidden. While it shows, they fall
        // through to the default dispatch and move focus between buttons.
        if (!controlsVisible && currentChannel != null && currentChannel.isLive() && key == KeyEvent.KEYCODE_DPAD_LEFT) {
            switchChannel(-1);
            return true;
        }
        if (!controlsVisible && currentChannel != null && currentChannel.isLive() && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            switchChannel(1);
            return true;
        }

        if (!controlsVisible && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
            showControls(true);
            return true;
        }

        // Navigation while the overlay is showing keeps it up longer but is not consumed, so focus
        // moves and clicks still happen in the default dispatch.
        if (controlsVisible && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
            scheduleHideControls();
        }

        // Each media key also shows the overlay so the play/pause label reflects the new state.
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            showControls(false);
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
            player.play();
            showControls(false);
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.pause();
            showControls(false);
            return true;
        }
        if (key == KeyEvent.KEYCODE_F11) {
            toggleFullscreen();
            showControls(false);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Submits the typed digits as a 1-based position in channelIds. For example, "3" loads
     * channelIds.get(2).
     */
    public final void submitChannelNumber() {
        uiHandler.removeCallbacks(channelInputResetTask);
        if (channelInput.isEmpty()) {
            return;
        }

        // Input and badge are cleared before validation, so a rejected number is also discarded.
        String number = channelInput;
        channelInput = "";
        channelNumberView.setVisibility(View.GONE);

        try {
            int channelNumber = Integer.parseInt(number);
            // Both 0 and any number past the list size are rejected, e.g. "12" with 10 channels.
            if (channelNumber < 1 || channelNumber > channelIds.size()) {
                Toast.makeText(this, "O canal " + number + " não existe.", Toast.LENGTH_SHORT).show();
                return;
            }
            Channel channel = repository.getItem(channelIds.get(channelNumber - 1));
            if (channel == null) {
                Toast.makeText(this, "Este canal não está mais disponível.", Toast.LENGTH_SHORT).show();
                return;
            }
            currentChannel = channel;
            loadCurrent(false);
            showControls(false);
        } catch (NumberFormatException error) {
            Toast.makeText(this, "Número de canal inválido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the info card from currentChannel. Live items show their channel number, and other
     * items show their type label in upper case.
     */
    public final void updateInfo() {
        if (currentChannel == null) {
            return;
        }
        categoryText.setText(currentChannel.isLive() ? "CANAL " + currentChannel.number : typeLabel(currentChannel.getType()).toUpperCase());
        titleText.setText(currentChannel.name);
        // A missing or blank group falls back to the fixed app name.
        String description = currentChannel.groupName == null || currentChannel.groupName.trim().isEmpty()
                ? "PrismaPlay"
                : currentChannel.groupName.trim();
        subtitleText.setText(description + "  ·  " + typeLabel(currentChannel.getType()));
        // Cleared first so the previous item's logo is not left showing while the new one is
        // requested.
        logoView.setImageDrawable(null);
        ImageLoader.load(currentChannel.logoUrl, logoView);

        // Favourite state is read from the repository on each refresh, so both the star and the
        // button text follow changes made elsewhere.
        boolean favorite = repository.isFavorite(currentChannel.key);
        favoriteIcon.setText(favorite ? "★" : "☆");
        if (favoriteButton != null) {
            favoriteButton.setText(favorite ? "★  Favorito" : "☆  Favoritar");
        }
    }

    /**
     * Reflects isPlaying at the moment of the call, so callers invoke it after changing playback.
     */
    public final void updatePlayPauseLabel() {
        if (playPauseButton != null && player != null) {
            playPauseButton.setText(player.isPlaying() ? "Ⅱ  Pausar" : "▶  Reproduzir");
        }
    }

    /**
     * Reloads the live stream from its URL and sets whether it plays when ready. It does nothing
     * for on-demand items, so it serves as onResume's recovery path for live streams.
     */
    public final void setPlayWhenReady(boolean shouldPlay) {
        if (player == null || currentChannel == null || !currentChannel.isLive()) {
            return;
        }
        player.setMediaItem(MediaUtils.createMediaItem(currentChannel.streamUrl));
        player.prepare();
        player.setPlayWhenReady(shouldPlay);
    }

    /**
     * Saves progress only for on-demand items.
     */
    public final void savePosition() {
        if (currentChannel == null || player == null || !currentChannel.isOnDemand()) {
            return;
        }

        long duration = player.getDuration();
        // -9223372036854775807L marks an unknown duration
        if (duration <= 0 || duration == C.TIME_UNSET) {
            // Falls back to the item's stored length when the player doesn't yet know the
            // duration.
            duration = currentChannel.durationMs;
        }
        // With no usable length from either source, nothing is saved.
        if (duration <= 0) {
            return;
        }

        saveWatchProgress(player.getCurrentPosition(), duration);
    }

    public final void saveWatchProgress(long position, long duration) {
        if (currentChannel == null || player == null || !currentChannel.isOnDemand()) {
            return;
        }

        // Completion threshold in percent, written by the main screen's settings; 95 when unset.
        int completeThreshold = getSharedPreferences("lorvevo_ui_state", MODE_PRIVATE).getInt("complete_threshold", 95);
        // The item is captured in a local before handing off, so the background save keeps the
        // item that was playing even if the channel changes first.
        Channel channel = currentChannel;
        BackgroundExecutor.execute(new HistorySaveTask(this, channel, position, duration, completeThreshold));
    }

    /**
     * Back unwinds one layer per press: pending digits, then the overlay, then landscape on
     * phones, and only then closes. For example, a phone in landscape with the overlay showing
     * needs three presses to leave.
     */
    @Override
    public final void onBackPressed() {
        if (!channelInput.isEmpty()) {
            uiHandler.removeCallbacks(channelInputResetTask);
            channelInput = "";
            channelNumberView.setVisibility(View.GONE);
            return;
        }
        if (controlsVisible) {
            hideControls();
            return;
        }
        if (!isTv && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setFullscreen(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Paired with onPause, which records usage and cancels this reminder.
        if (sensorHelper != null) sensorHelper.scheduleReminder();
        // Recovery only runs after an onPause has set resumeNeeded, not on the first resume after
        // onCreate.
        if (!resumeNeeded || currentChannel == null) {
            return;
        }

        // The player is null here after onStop released it, so it is rebuilt from the snapshot.
        if (player == null) {
            player = MediaUtils.createPlayer(this);
            playerView.setPlayer(player);
            player.addListener(new PlayerEventListener(this));
            player.setMediaItem(MediaUtils.createMediaItem(currentChannel.streamUrl));
            // On-demand items seek to the saved position before prepare. Live items start fresh.
            if (currentChannel.isOnDemand()) {
                player.seekTo(savedPosition);
            }
            player.prepare();
        }
        // Restores the play/pause intent captured in onPause.
        player.setPlayWhenReady(playWhenReady);
        PlaybackException error = player.getPlayerError();
        // A live stream is reloaded when it failed with a stale-window, malformed-data or
        // network/HTTP error. Other errors leave the player as it is.
        if (currentChannel.isLive()) {
            if (error != null) {
                // Reload the live stream for these error codes
                switch (error.errorCode) {
                    case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                    case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                        setPlayWhenReady(playWhenReady);
                        break;
                    default:
                        switch (error.errorCode) {
                            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
                            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                                setPlayWhenReady(playWhenReady);
                                break;
                            default:
                                break;
                        }
                }
            } else if (player.getPlaybackState() == Player.STATE_IDLE) {
                // No error but idle also means the stream is not loaded, so it is reloaded.
                setPlayWhenReady(playWhenReady);
            }
        }
        // Cleared so a resume without a prior pause does not repeat the recovery.
        resumeNeeded = false;
    }

    /**
     * Saves progress, cancels pending loads, and snapshots the player state for onResume. The
     * player is released here only when the activity is finishing, and onStop releases it
     * otherwise.
     */
    @Override
    public final void onPause() {
        if (sensorHelper != null) {
            sensorHelper.recordUsage();
            sensorHelper.handler.removeCallbacks(sensorHelper.reminderRunnable);
        }
        savePosition();
        uiHandler.removeCallbacks(loadTask);
        uiHandler.removeCallbacks(pendingLoadTask);
        if (player != null) {
            savedPosition = Math.max(0, player.getCurrentPosition());
            // Read before pause(), which would otherwise turn playWhenReady off and lose the
            // user's intent.
            playWhenReady = player.getPlayWhenReady();
            resumeNeeded = true;
            player.pause();
            if (isFinishing()) {
                playerView.setPlayer(null);
                player.release();
                player = null;
            }
        }
        // The job gets the application context so the queued work does not hold on to this
        // activity.
        BackgroundExecutor.execute(new AuthWorker(getApplicationContext(), 4));
        super.onPause();
    }

    /**
     * Releases the player on every stop, so onResume must rebuild it from savedPosition and the
     * live/on-demand rules.
     */
    @Override
    public final void onStop() {
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // A null token removes every posted callback and message, so no auto-hide, digit or load
        // task runs after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            // Progress is saved here only if the player somehow survived onStop.
            savePosition();
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Maps the item type string to its label. Null or unknown types get the generic "Outro".
     */
    public static String typeLabel(String type) {
        if ("live".equals(type)) {
            return "TV ao vivo";
        }
        if ("movie".equals(type)) {
            return "Filme";
        }
        if ("series".equals(type)) {
            return "Série";
        }
        return "Outro";
    }
}
