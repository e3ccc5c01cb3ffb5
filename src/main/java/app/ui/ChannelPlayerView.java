/*
 * Builds an inline channel preview card. The top is a video frame holding a PlayerView, a
 * placeholder overlay and a hidden live badge. Below it sits a panel with the logo, title,
 * subtitle, fullscreen and favorite buttons, an error line and a retry button. A channel and the
 * active flag are set from outside, and attachPlayer creates an ExoPlayer for the channel's stream
 * only when both are set and no player exists yet. release stops the usage timer and frees the
 * player, reset also returns every view to its empty state, and PlayerStateListener reports errors
 * and playback starts back into this view.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.dispatch.ChannelProvider;
import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;

public final class ChannelPlayerView extends LinearLayout {
    public final ChannelProvider host;
    public final MainActivity activity;
    /**
     * Null until attachPlayer creates one and null again after release; attachPlayer checks this
     * to decide whether a new player is needed.
     */
    public ExoPlayer player;
    public final TextView placeholderText;
    public final TextView liveBadge;
    public final PlayerView playerView;
    public final ImageView logoView;
    public final TextView channelNameView;
    public final TextView subtitleView;
    public final Button fullscreenButton;
    public final Button favoriteButton;
    /**
     * Usage timer: the start of playback schedules its reminder, and stopping playback or calling
     * release records usage and removes that reminder.
     */
    public final TrialUsageTimer timeout;
    public final TextView errorText;
    public final Button retryButton;
    /**
     * Gate for attachPlayer: no player is created while this is false, even when a channel is set.
     */
    public boolean active;
    public Channel channel;
    /**
     * PlayerStateListener sets this the first time playback starts with a channel set. While it
     * stays true, the listener's start-of-playback work does not repeat.
     */
    public boolean started;
    /**
     * Applied to each new player in attachPlayer; reset sets it back to false.
     */
    public boolean playWhenReady;

    /**
     * large selects the bigger text sizes, for example 17 instead of 14 for the placeholder and 18
     * instead of 15 for the channel name.
     */
    public ChannelPlayerView(MainActivity activity, boolean large, ChannelProvider host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        this.timeout = new TrialUsageTimer(activity);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackground(MediaUtils.createRoundedDrawable(activity, 0xFF111B2A, 0xFF24364B, 1, 14));
        AspectRatioFrameLayout videoFrame = new AspectRatioFrameLayout(activity);
        videoFrame.setBackground(MediaUtils.createRoundedDrawable(activity, Color.BLACK, 0xFF24364B, 1, 14));
        videoFrame.setClipToOutline(true);
        this.playerView = new PlayerView(activity);
        this.playerView.setUseController(true);
        this.playerView.setControllerAutoShow(false);
        this.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        this.playerView.setKeepContentOnPlayerReset(false);
        this.playerView.setContentDescription("Vídeo ao vivo. OK para mostrar os controles.");
        videoFrame.addView(this.playerView, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // The placeholder is added after the PlayerView in the same FrameLayout, so it is drawn
        // over the video and hides it until it is made invisible.
        this.placeholderText = this.createLabel("Escolha um canal\nSelecione na lista para assistir", large ? 17.0F : 14.0F, 0xFFA1B2C8, false);
        this.placeholderText.setGravity(Gravity.CENTER);
        this.placeholderText.setBackgroundColor(0xFF0D1724);
        videoFrame.addView(this.placeholderText, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        this.liveBadge = this.createLabel("●  AO VIVO", 10.0F, Color.WHITE, true);
        this.liveBadge.setPadding(MediaUtils.dpToPx(activity, 10.0F), MediaUtils.dpToPx(activity, 5.0F), MediaUtils.dpToPx(activity, 10.0F), MediaUtils.dpToPx(activity, 5.0F));
        this.liveBadge.setBackground(MediaUtils.createRoundedDrawable(activity, 0xFFB52239, 0xFFB52239, 0, 7));
        // The badge sits in the top end corner of the frame, with 12 dp margins on the top and
        // both sides, and starts hidden.
        MarginLayoutParams badgeParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        badgeParams.setMargins(MediaUtils.dpToPx(activity, 12.0F), MediaUtils.dpToPx(activity, 12.0F), MediaUtils.dpToPx(activity, 12.0F), 0);
        videoFrame.addView(this.liveBadge, badgeParams);
        this.liveBadge.setVisibility(GONE);
        this.addView(videoFrame, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout infoPanel = new LinearLayout(activity);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setPadding(MediaUtils.dpToPx(activity, 12.0F), MediaUtils.dpToPx(activity, 9.0F), MediaUtils.dpToPx(activity, 12.0F), MediaUtils.dpToPx(activity, 9.0F));
        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        this.logoView = new ImageView(activity);
        this.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        headerRow.addView(this.logoView, new LinearLayout.LayoutParams(MediaUtils.dpToPx(activity, 40.0F), MediaUtils.dpToPx(activity, 40.0F)));
        LinearLayout titleColumn = new LinearLayout(activity);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setPadding(MediaUtils.dpToPx(activity, 10.0F), 0, MediaUtils.dpToPx(activity, 8.0F), 0);
        this.channelNameView = this.createLabel("Seu canal, sua tela", large ? 18.0F : 15.0F, Color.WHITE, true);
        this.channelNameView.setSingleLine(true);
        this.channelNameView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView = this.createLabel("TV ao vivo", large ? 11.0F : 10.0F, 0xFFA1B2C8, false);
        this.subtitleView.setSingleLine(true);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        titleColumn.addView(this.channelNameView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        titleColumn.addView(this.subtitleView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the title column take all the space left after the 40 dp
        // logo. The single-line, ellipsized labels cut long names off at the end.
        headerRow.addView(titleColumn, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        infoPanel.addView(headerRow, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setPadding(0, MediaUtils.dpToPx(activity, 8.0F), 0, 0);
        this.fullscreenButton = MediaUtils.createBaseButton(activity, "⛶  Tela cheia", true, large ? 12.0F : 11.0F);
        this.fullscreenButton.setOnClickListener(new PreviewClickListener(this, host, 0));
        // Both buttons use width 0 and weight 1, so they split the row evenly, with an 8 dp gap
        // before the favorite button.
        buttonRow.addView(this.fullscreenButton, new LinearLayout.LayoutParams(0, MediaUtils.dpToPx(activity, 40.0F), 1.0F));
        this.favoriteButton = MediaUtils.createBaseButton(activity, "☆  Favoritar", false, large ? 12.0F : 11.0F);
        this.favoriteButton.setOnClickListener(new PreviewClickListener(this, host, 1));
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, MediaUtils.dpToPx(activity, 40.0F), 1.0F);
        favoriteParams.setMargins(MediaUtils.dpToPx(activity, 8.0F), 0, 0, 0);
        buttonRow.addView(this.favoriteButton, favoriteParams);
        infoPanel.addView(buttonRow, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both buttons start disabled, which is the same empty state that reset restores.
        this.fullscreenButton.setEnabled(false);
        this.favoriteButton.setEnabled(false);
        // The error line and retry button start hidden. PlayerStateListener shows them when the
        // HLS fallback does not handle a playback error.
        this.errorText = this.createLabel("", large ? 11.0F : 10.0F, 0xFFA1B2C8, false);
        this.errorText.setPadding(0, MediaUtils.dpToPx(activity, 6.0F), 0, 0);
        this.errorText.setVisibility(GONE);
        infoPanel.addView(this.errorText, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        this.retryButton = MediaUtils.createBaseButton(activity, "Tentar novamente", false, 11.0f);
        this.retryButton.setVisibility(GONE);
        this.retryButton.setOnClickListener(new DispatchClickListener(1, this));
        infoPanel.addView(this.retryButton, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(activity, 40.0F)));
        this.addView(infoPanel, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Records usage and cancels the pending reminder, the same two steps PlayerStateListener takes
     * when playback stops. A second call finds player null and only repeats the timer steps.
     */
    public final void release() {
        TrialUsageTimer timer = this.timeout;
        timer.recordUsage();
        timer.handler.removeCallbacks(timer.reminderRunnable);
        // The view is detached before the player is released, so it never keeps a reference to a
        // player that has been let go.
        this.playerView.setPlayer(null);
        ExoPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.release();
            this.player = null;
        }

    }

    public final void attachPlayer() {
        // All three conditions must hold. With no channel there is nothing to play, and an
        // existing player is kept rather than replaced, so getting a fresh player needs release
        // first.
        if (this.active && this.channel != null && this.player == null) {
            this.player = MediaUtils.createPlayer(this.activity);
            this.playerView.setPlayer(this.player);
            // Each new player clears any earlier error line and retry button.
            this.errorText.setVisibility(GONE);
            this.retryButton.setVisibility(GONE);
            ExoPlayer newPlayer = this.player;
            newPlayer.getClass();
            // The listener is registered before the media item is set and prepared, so it sees
            // every state change of this player from the first load onward.
            newPlayer.addListener(new PlayerStateListener(this));
            this.player.setMediaItem(MediaUtils.createMediaItem(this.channel.streamUrl));
            this.player.prepare();
            // Playback starts by itself only if playWhenReady was set beforehand; otherwise the
            // stream is prepared and waits.
            this.player.setPlayWhenReady(this.playWhenReady);
        }

    }

    /**
     * Releases the player first, then clears the channel so attachPlayer cannot create a new
     * player for it. It then restores the default texts, the placeholder and the disabled buttons.
     */
    public final void reset() {
        this.release();
        this.channel = null;
        this.playWhenReady = false;
        this.logoView.setImageDrawable(null);
        this.logoView.setTag(null);
        this.channelNameView.setText("Seu canal, sua tela");
        this.subtitleView.setText("TV ao vivo");
        this.placeholderText.setVisibility(VISIBLE);
        this.liveBadge.setVisibility(GONE);
        this.fullscreenButton.setEnabled(false);
        this.favoriteButton.setEnabled(false);
        this.errorText.setVisibility(GONE);
        this.retryButton.setVisibility(GONE);
    }

    /**
     * Builds the plain TextView used for every label in this view. The size is in scaled pixels,
     * which is the unit of TextView.setTextSize(float).
     */
    public final TextView createLabel(String text, float size, int color, boolean bold) {
        TextView label = new TextView(this.activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return label;
    }
}
