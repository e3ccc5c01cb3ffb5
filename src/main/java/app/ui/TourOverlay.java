/*
 * A full-screen guided tour overlay is built in code: a spotlight layer plus a card with a
 * counter, a title, a body and three buttons. showStep reads the step at stepIndex, updates texts
 * and labels, unions the step's target views into local coordinates, then feeds that rectangle to
 * the spotlight and to positionCard. positionCard places the card below, above or centred relative
 * to the rectangle. Button clicks, layout changes and window insets are routed through helper
 * listeners holding this view. dismiss runs once: it detaches the overlay, records completion in
 * preferences, restores focus on the content root and opens plans or refocuses the menu.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.dispatch.CallbackAdapter;
import app.dispatch.UiTask;
import app.dispatch.JobTask;
import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.ArrayList;

/** Tour guiado: um card com Pular/Voltar/Proximo e um destaque sobre o alvo de cada
 *  passo. Ao encerrar, grava a flag {@code tour_done_v1}. Todo o layout e montado em
 *  codigo (sem XML). */
public final class TourOverlay extends FrameLayout {
    /**
     * Enlarges padding, font sizes, button height and the maximum card width.
     */
    public final boolean tvMode;
    /**
     * Must be non-empty, since showStep calls get(stepIndex) without a bounds check.
     */
    public final ArrayList<TourStep> steps;
    public final String finishButtonLabel;
    public final String closeTourButtonLabel;
    public final boolean showSkipButton;
    public final TourTarget mainScreen;
    public final RoundedOverlayView spotlightView;
    public final LinearLayout cardView;
    public final TextView stepCounterView;
    public final TextView titleView;
    public final TextView bodyView;
    public final Button backButton;
    public final Button nextButton;
    public final Button skipButton;
    /**
     * Once true, showStep and dismiss return immediately, so this instance cannot show the tour
     * again.
     */
    public boolean dismissed;
    /**
     * Zero-based; the counter shows stepIndex + 1, so index 0 of 5 steps displays "1 de 5".
     */
    public int stepIndex;
    /** Margens seguras em px (barra de status / barra de navegacao) usadas ao
     *  posicionar o card. */
    public int topLimitPx;
    public int bottomLimitPx;

    /** @param tvMode modo TV: textos, botoes e card maiores. */
    public TourOverlay(MainActivity activity, boolean tvMode, ArrayList<TourStep> steps, String finishButtonLabel, String closeTourButtonLabel, boolean showSkipButton, TourTarget mainScreen) {
        super(activity);
        this.tvMode = tvMode;
        this.steps = steps;
        this.finishButtonLabel = finishButtonLabel;
        this.closeTourButtonLabel = closeTourButtonLabel;
        this.showSkipButton = showSkipButton;
        this.mainScreen = mainScreen;
        // Engole os cliques destinados ao conteudo logo abaixo.
        setClickable(true);
        // Keeps the overlay itself out of focus traversal, so focus can land only on its child
        // buttons.
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        spotlightView = new RoundedOverlayView(activity);
        addView(spotlightView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        cardView = new LinearLayout(activity);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setBackground(MediaUtils.createRoundedDrawable(activity, 0xFF111B2A, 0xFF0085FF, 2, 18));
        int cardPadding = MediaUtils.dpToPx(activity, tvMode ? 22f : 18f);
        cardView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        // The polite live region lets accessibility services announce the card's new text each
        // time showStep changes it.
        cardView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        stepCounterView = MediaUtils.createTextView(activity, "", tvMode ? 14f : 12f, 0xFF36A7FF, Typeface.BOLD);
        cardView.addView(stepCounterView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = MediaUtils.createTextView(activity, "", tvMode ? 24f : 20f, 0xFFF2F6FB, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = MediaUtils.dpToPx(activity, 6f);
        cardView.addView(titleView, titleParams);

        bodyView = MediaUtils.createTextView(activity, "", tvMode ? 17f : 15f, 0xFFA1B2C8, Typeface.NORMAL);
        bodyView.setLineSpacing(0f, 1.25f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = MediaUtils.dpToPx(activity, 8f);
        cardView.addView(bodyView, bodyParams);

        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = MediaUtils.createActionButton(activity, "Pular guia", 2);
        backButton = MediaUtils.createActionButton(activity, "Voltar", 1);
        nextButton = MediaUtils.createActionButton(activity, "Próximo", 0);
        // All three buttons share the same text size and a compact 6 dp side and 4 dp vertical
        // padding so their labels fit in one row.
        for (Button button : new Button[]{skipButton, backButton, nextButton}) {
            button.setTextSize(tvMode ? 15f : 13f);
            int sidePadding = MediaUtils.dpToPx(activity, 6f);
            button.setPadding(sidePadding, MediaUtils.dpToPx(activity, 4f), sidePadding, MediaUtils.dpToPx(activity, 4f));
        }
        int buttonHeight = MediaUtils.dpToPx(activity, tvMode ? 56f : 50f);
        // Widths are 0 with weights 1.1 : 1 : 1.2, so the row's width left after the two 8 dp
        // margins is split in that ratio, giving Next the widest share.
        actionRow.addView(skipButton, new LinearLayout.LayoutParams(0, buttonHeight, 1.1f));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, buttonHeight, 1f);
        backParams.leftMargin = MediaUtils.dpToPx(activity, 8f);
        actionRow.addView(backButton, backParams);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.2f);
        nextParams.leftMargin = MediaUtils.dpToPx(activity, 8f);
        actionRow.addView(nextButton, nextParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = MediaUtils.dpToPx(activity, 16f);
        cardView.addView(actionRow, actionParams);

        addView(cardView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The int tells NavClickListener which navigation action this button triggers.
        skipButton.setOnClickListener(new NavClickListener(this, 0));
        backButton.setOnClickListener(new NavClickListener(this, 1));
        nextButton.setOnClickListener(new NavClickListener(this, 2));

        addOnLayoutChangeListener(new LayoutChangeListener(0, this));
        ViewCompat.setOnApplyWindowInsetsListener(this, new CallbackAdapter(2, this));
    }

    public boolean isShowing() {
        // Requires both not dismissed and still attached, so a removed or never-added overlay
        // reports false.
        return !dismissed && getParent() != null;
    }

    /** Encerra o tour e marca o onboarding como feito. {@code goToPlans=true} abre a tela
     *  de planos depois; senao, no modo TV da tela principal, devolve o foco ao botao de menu. */
    public void dismiss(boolean goToPlans) {
        // Makes dismiss idempotent, so repeated taps do not write preferences or open plans twice.
        if (dismissed) {
            return;
        }
        dismissed = true;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        MainActivity activity = mainScreen.activity;
        // Sets tour_done_v1 and clears tour_requested in one edit; apply writes them
        // asynchronously.
        activity.uiStatePrefs.prefs.edit().putBoolean("tour_done_v1", true).putBoolean("tour_requested", false).apply();
        // Restores FOCUS_AFTER_DESCENDANTS on the content root so its children can take focus
        // again after the tour.
        activity.contentRoot.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (goToPlans) {
            activity.openPlans();
        } else if (activity.tvMode && activity.menuButton != null) {
            activity.menuButton.requestFocus();
        }
    }

    /** Posiciona o card acima ou abaixo do alvo, dentro das margens seguras (status/nav).
     *  {@code globalTarget} null = sem alvo → card centralizado. */
    public void positionCard(Rect globalTarget) {
        Context ctx = getContext();
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            // Ainda sem tamanho: tenta de novo depois.
            post(new JobTask(this, globalTarget, 23));
            return;
        }
        final int gap = MediaUtils.dpToPx(ctx, 14f);
        final int margin = MediaUtils.dpToPx(ctx, 14f);
        // Caps the card at 440 dp (560 dp in TV mode) but never wider than the view minus 14 dp
        // per side; for example, a 360 dp wide view yields 332 dp.
        int cardWidth = Math.min(MediaUtils.dpToPx(ctx, tvMode ? 560f : 440f), w - margin * 2);
        LayoutParams lp = new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // No spotlight rectangle, so the card is centred both horizontally and vertically.
        if (globalTarget == null) {
            lp.gravity = Gravity.CENTER;
        } else if (globalTarget.height() > h * 0.50f) {
            // Alvo maior que meia tela: o card vai para baixo, acima da barra de navegacao.
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = bottomLimitPx + margin;
        } else if (globalTarget.centerY() < h / 2) {
            // Alvo na metade de cima da tela -> card logo abaixo dele.
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The larger value wins, so a target near the top never pushes the card under the
            // status bar; for example, topLimitPx 24, margin 14, target bottom 200 and gap 14 give
            // a topMargin of 214.
            lp.topMargin = Math.max(topLimitPx + margin, globalTarget.bottom + gap);
        } else {
            // Alvo na metade de baixo -> card logo acima dele.
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // With bottom gravity the margin counts up from the bottom edge, so h - top + gap ends
            // the card one gap above the target; for example, h 1000, target top 700 and gap 14
            // give 314, unless the navigation limit plus margin is larger.
            lp.bottomMargin = Math.max(bottomLimitPx + margin, h - globalTarget.top + gap);
        }
        cardView.setLayoutParams(lp);
        cardView.requestLayout();
    }

    public void showStep() {
        if (dismissed) {
            return;
        }
        // Throws if stepIndex is outside the list, so callers changing it must keep it in range.
        TourStep step = steps.get(stepIndex);
        stepCounterView.setText((stepIndex + 1) + " de " + steps.size());
        stepCounterView.setContentDescription("Passo " + (stepIndex + 1) + " de " + steps.size());
        titleView.setText(step.title);
        bodyView.setText(step.body);
        boolean firstStep = stepIndex == 0;
        boolean lastStep = stepIndex == steps.size() - 1;
        // INVISIBLE rather than GONE keeps Back's weighted slot, so Skip and Next keep the same
        // widths on the first step.
        backButton.setVisibility(firstStep ? View.INVISIBLE : View.VISIBLE);
        // No ultimo passo os botoes usam os rotulos de saida recebidos no construtor.
        if (lastStep) {
            nextButton.setText(this.finishButtonLabel);
            skipButton.setText(this.closeTourButtonLabel);
        } else {
            nextButton.setText("Próximo");
            skipButton.setText("Pular guia");
        }

        // Uniao dos retangulos visiveis dos alvos do passo, em coordenadas desta view.
        TourTarget target = step.target;
        Rect spotlightRect;
        if (target != null) {
            // The overlay's on-screen origin is subtracted from each target rectangle below to
            // express it relative to this view.
            int[] location = new int[2];
            getLocationOnScreen(location);
            spotlightRect = new Rect();
            View[] views;
            // Mode 1 uses the menu button plus the app name. Mode 2 uses the shelf if
            // present, else the primary. Any other mode uses the visible active panel, else the
            // main panel.
            switch (target.mode) {
                case 1: {
                    MainActivity activity = target.activity;
                    views = new View[]{activity.menuButton, activity.appNameView};
                    break;
                }
                case 2: {
                    MainActivity activity = target.activity;
                    views = new View[]{activity.hasShelf() ? activity.shelfPanel : activity.channelList};
                    break;
                }
                default: {
                    MainActivity activity = target.activity;
                    View panel = activity.activePanel;
                    views = new View[]{panel != null && panel.getVisibility() == View.VISIBLE ? activity.activePanel : activity.mainPanel};
                    break;
                }
            }
            // Tracks whether any view contributed: the first visible rectangle seeds the spotlight
            // and later ones are unioned into it.
            boolean found = false;
            for (View view : views) {
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    Rect viewRect = new Rect();
                    // Returns false for a view that is entirely clipped, so such a view adds
                    // nothing to the spotlight.
                    if (view.getGlobalVisibleRect(viewRect)) {
                        viewRect.offset(-location[0], -location[1]);
                        if (found) {
                            spotlightRect.union(viewRect);
                        } else {
                            spotlightRect.set(viewRect);
                        }
                        found = true;
                    }
                }
            }
            if (found) {
                // A negative inset grows the rectangle by 6 dp on every side, leaving a margin
                // around the highlighted views.
                int pad = -MediaUtils.dpToPx(getContext(), 6f);
                spotlightRect.inset(pad, pad);
            } else {
                // No target view was visible, so the spotlight is turned off and the card is
                // centred, the same as a step without a target.
                spotlightRect = null;
            }
        } else {
            spotlightRect = null;
        }
        RoundedOverlayView spotlight = spotlightView;
        // hasTarget is updated even when there is no rectangle, so a previous step's highlight is
        // cleared; targetRect is copied only when there is one.
        spotlight.hasTarget = spotlightRect != null;
        if (spotlight.hasTarget) {
            spotlight.targetRect.set(spotlightRect);
        }
        spotlight.invalidate();
        positionCard(spotlightRect);
        // Posted on nextButton's queue, so the task runs on the UI thread after this method
        // returns.
        nextButton.post(new UiTask(3, nextButton));
    }
}
