/*
 * Shows the subscription plans and, after the user returns from the plans web site, checks whether
 * the account changed. onCreate restores the two return-check fields from saved state and loads
 * the cached catalogue into planHelper. It then draws the screen with renderPlans and asks
 * PlanCatalog for a refresh through a ScreenUpdater. onResume acts only when openedSite is set: it
 * clears the flag, redraws, and queues a PlansTask on the single-thread executor with the plan and
 * end date stored now. onSaveInstanceState keeps both fields across recreation, and onDestroy
 * stops the executor.
 */
package br.com.lorvevo.m3uplayer;

import app.dispatch.UiTask;
import app.media.MediaUtils;
import app.ui.AccountPrefs;
import app.ui.ClickHandler;
import app.ui.DispatchClickListener;
import app.ui.Plan;
import app.ui.PlanCatalog;
import app.ui.PlanHelper;
import app.ui.PlansTask;
import app.ui.ScreenLayout;
import app.ui.ScreenUpdater;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plans screen. Plans come from the cached catalogue at once and from the server refresh after.
 * Buying happens on the plans web page; back in the app the account is read again (/api/me) and
 * the banner tells whether the payment was seen.
 */
public final class PlansActivity extends Activity {

    /** Runs the /api/me check after returning from the site. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate; renderPlans and onResume read the token, plan, trial flag and access
     * end date from it.
     */
    public AccountPrefs accountPrefs;
    public ScreenLayout screenLayout;
    public LinearLayout contentLayout;
    /**
     * Assigned in onCreate from the cached catalogue; renderPlans reads its active and enabled
     * flags, its plan list and its trial duration.
     */
    public PlanHelper planHelper;
    /**
     * Picks the larger text sizes in renderPlans, for example 22 instead of 19 for plan names.
     */
    public boolean isTv;
    /** Set when the plans page was opened; the next onResume checks the account once. */
    public boolean openedSite;
    /** Code of the plan chosen on the site, until the account check ends. */
    public String pendingCode = "";

    /**
     * Order matters: ScreenLayout needs isTv, renderPlans needs planHelper and the restored
     * fields, and the refresh is requested last so the cached plans are on screen first.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountPrefs = new AccountPrefs(this, 1);
        isTv = MediaUtils.isTvDevice(this);
        // On a first launch there is no saved state, so openedSite stays false and pendingCode
        // stays empty.
        if (savedInstanceState != null) {
            openedSite = savedInstanceState.getBoolean("opened_site", false);
            pendingCode = savedInstanceState.getString("pending_code", "");
        }
        screenLayout = new ScreenLayout(this, isTv);
        contentLayout = (LinearLayout) screenLayout.content;
        planHelper = PlanCatalog.loadPlans(this);
        renderPlans();
        PlanCatalog.requestPlanRefresh(this, new ScreenUpdater(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!openedSite) {
            return;
        }
        // Cleared before the check starts, so a later onResume without a new visit to the site
        // does nothing.
        openedSite = false;
        // Only a signed-in account can have paid; the check compares against the values stored now.
        if (accountPrefs.hasToken()) {
            // Redrawn first, so the cards and banner show the stored account and the pending badge
            // while the check runs.
            renderPlans();
            screenLayout.showMessage(0, "Conferindo seu pagamento\u2026");
            // The executor has one thread, so checks run one at a time and never overlap.
            executor.execute(new PlansTask(this, accountPrefs.getPlan(), accountPrefs.getAccessUntil(), 0));
        } else {
            // With no token no check can follow, so the pending badge is dropped from the next
            // render.
            pendingCode = "";
        }
    }

    /**
     * The keys must match the ones read in onCreate; otherwise a recreation while the user is on
     * the site would lose the return check.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("opened_site", openedSite);
        outState.putString("pending_code", pendingCode);
    }

    @Override
    public final void onDestroy() {
        // Interrupts a running check and discards queued ones before the activity goes away.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Rebuilds the screen from planHelper and the stored account. */
    public final void renderPlans() {
        // Returns without touching any view once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        // Every call clears and rebuilds the whole content, so calling it again never duplicates
        // views.
        contentLayout.removeAllViews();
        contentLayout.addView(screenLayout.createHeader("Planos", new UiTask(6, this)));
        boolean loggedIn = accountPrefs.hasToken();
        boolean active = accountPrefs.hasActiveAccess();
        // Empty when signed out, so no card can match and be marked as the current plan.
        String currentPlan = loggedIn ? accountPrefs.getPlan() : "";
        if (loggedIn) {
            String title;
            String message;
            long accessUntil = accountPrefs.getAccessUntil();
            // An end date of 0 or less gives an empty string, and the texts below then use their
            // wording without a date.
            String until = accessUntil > 0 ? MediaUtils.formatDateTime(accessUntil) : "";
            // The inactive case is tested first, then trial, then paid. For example, active with
            // plan "monthly" and no end date gives "Plano Mensal ativo" and "Sem data de
            // término.".
            if (!active) {
                title = "Seu acesso terminou";
                message = "Escolha um plano para voltar a assistir.";
            } else if (accountPrefs.isTrialPlan()) {
                title = "Voc\u00ea est\u00e1 no teste gr\u00e1tis";
                message = until.isEmpty() ? "Assine para continuar depois do teste."
                        : "O teste termina em " + until + ". Assine para continuar depois dele.";
            } else {
                title = "Plano " + MediaUtils.getPlanLabel(currentPlan) + " ativo";
                message = until.isEmpty() ? "Sem data de t\u00e9rmino." : "V\u00e1lido at\u00e9 " + until + ".";
            }
            // The row style follows the same three cases as the texts: active trial, active paid
            // plan, or inactive.
            contentLayout.addView(MediaUtils.createInfoRow(this, active ? (accountPrefs.isTrialPlan() ? 0 : 1) : 3, title, message),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
        }
        TextView title = screenLayout.createTitle(18, "Escolha seu plano");
        contentLayout.addView(title);
        contentLayout.addView(screenLayout.createSubtitle(6, loggedIn
                ? "A assinatura \u00e9 feita no site. Entre l\u00e1 com a mesma conta e volte ao app: o acesso \u00e9 conferido na volta."
                : "A assinatura \u00e9 feita no site, com a sua conta. Crie uma conta ou entre antes de assinar."));
        String trialDuration = planHelper.formatDuration();
        // The trial offer appears only to signed-out users when the catalogue's trial is active;
        // an empty duration gives the plain "Teste grátis".
        if (!loggedIn && planHelper.active) {
            contentLayout.addView(MediaUtils.createInfoRow(this, 0,
                            trialDuration.isEmpty() ? "Teste gr\u00e1tis" : "Teste gr\u00e1tis de " + trialDuration,
                            "O teste come\u00e7a assim que a conta \u00e9 criada."),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
        }
        // Holds the button of the first card, which is handed to a posted task after the loop.
        Button first = null;
        for (Plan plan : (ArrayList<Plan>) planHelper.resource) {
            LinearLayout card = MediaUtils.createVerticalContainer(this);
            int pad = MediaUtils.dpToPx(this, 18);
            card.setPadding(pad, pad, pad, pad);
            // A plan counts as current only for a signed-in account with active access; pending
            // does not depend on login. When both hold, the "SEU PLANO" badge wins.
            boolean current = loggedIn && active && plan.id.equals(currentPlan);
            boolean pending = plan.id.equals(pendingCode);
            if (current || pending) {
                card.addView(MediaUtils.createBadge(this, current ? "SEU PLANO" : "AGUARDANDO PAGAMENTO",
                                current ? MediaUtils.COLOR_SUCCESS : MediaUtils.COLOR_WARNING),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView name = MediaUtils.createTextView(this, plan.name, isTv ? 22 : 19, 0xFFF2F6FB, Typeface.BOLD);
            // The 8 dp top margin applies only when a badge sits above the name.
            card.addView(name, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, current || pending ? 8 : 0));
            LinearLayout priceRow = new LinearLayout(this);
            priceRow.setOrientation(LinearLayout.HORIZONTAL);
            priceRow.setGravity(Gravity.BOTTOM);
            priceRow.addView(MediaUtils.createTextView(this, MediaUtils.formatPriceCents(plan.priceCents), isTv ? 32 : 28, 0xFFF2F6FB, Typeface.BOLD));
            // Periods up to 31 days read " /mês"; a 180-day plan reads " / 6 meses".
            TextView period = MediaUtils.createTextView(this,
                    plan.periodDays <= 31 ? " /m\u00eas" : " / " + MediaUtils.formatDaysOrMonths(plan.periodDays),
                    isTv ? 16 : 14, 0xFFA1B2C8, Typeface.NORMAL);
            period.setPadding(0, 0, 0, MediaUtils.dpToPx(this, 5));
            priceRow.addView(period);
            card.addView(priceRow, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
            String devices = MediaUtils.formatDeviceCount(plan.devices);
            card.addView(MediaUtils.createTextView(this,
                            "Todos os recursos do player" + (devices.isEmpty() ? "" : " \u00b7 " + devices),
                            isTv ? 15 : 13, 0xFFA1B2C8, Typeface.NORMAL),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
            // The current plan's button says "Renovar"; every other plan's button says "Assinar".
            Button choose = MediaUtils.createActionButton(this,
                    current ? "Renovar " + plan.name : "Assinar " + plan.name, current ? 1 : 0);
            choose.setOnClickListener(new ClickHandler(this, plan, 6));
            card.addView(choose, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 14));
            contentLayout.addView(card, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            if (first == null) first = choose;
        }
        if (planHelper.enabled) {
            // Built-in prices: the catalogue could not be read yet.
            contentLayout.addView(MediaUtils.createTextView(this,
                            "Valores de refer\u00eancia. O site mostra os pre\u00e7os atuais.", 12, 0xFF8696AD, Typeface.NORMAL),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
        }
        View back = MediaUtils.createActionButton(this, "Voltar", 2);
        back.setOnClickListener(new DispatchClickListener(3, this));
        contentLayout.addView(back, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 10));
        // With an empty plan list no button exists and nothing is posted; otherwise the task runs
        // on the UI thread after the current rebuild.
        if (first != null) {
            first.post(new UiTask(3, first));
        }
    }
}
