/*
 * Applies a loaded PlanHelper to the screen that created this updater, choosing the screen by
 * kind: 0 is MainActivity, 1 is PlansActivity and any other value is WelcomeActivity. Each branch
 * first returns if its activity is finishing or destroyed, so a late result never touches a dead
 * screen. The main screen only refreshes its menu and trial banner, and the plans screen stores
 * the helper and redraws. The welcome screen rebuilds its whole content, but only when a summary
 * of price, duration and enabled flag differs from the last render.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.UiTask;
import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.WelcomeActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class ScreenUpdater {
    /**
     * Must match the concrete type of the activity, because refresh casts the activity by kind and
     * a mismatch throws ClassCastException.
     */
    public final int kind;
    public final Activity activity;

    public ScreenUpdater(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void refresh(PlanHelper planService) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.activity;
                // MainActivity is checked through its own destroyed field rather than
                // isDestroyed().
                if (activity.destroyed || activity.isFinishing()) {
                    return;
                }
                activity.updateMenuState();
                activity.updateTrialBanner();
                return;
            case 1:
                PlansActivity plansActivity = (PlansActivity) this.activity;
                if (plansActivity.isFinishing() || plansActivity.isDestroyed()) {
                    return;
                }
                // The helper is stored on the activity before redrawing, so the activity keeps the
                // latest plan data.
                plansActivity.planHelper = planService;
                plansActivity.renderPlans();
                return;
            default:
                WelcomeActivity welcomeActivity = (WelcomeActivity) this.activity;
                if (welcomeActivity.isFinishing() || welcomeActivity.isDestroyed()) {
                    return;
                }
                // The three values joined with "|" act as a fingerprint. If it equals the last
                // rendered one, the rebuild is skipped, so repeated refreshes with unchanged data
                // do not tear down the views or the focus on them.
                String str = planService.priceLabel() + "|" + planService.formatDuration() + "|" + planService.enabled;
                if (str.equals(welcomeActivity.statusText)) {
                    return;
                }
                welcomeActivity.statusText = str;
                LinearLayout linearLayout = (LinearLayout) welcomeActivity.screenLayout.content;
                // Everything is cleared and re-added in this order: spacer, logo, title, subtitle,
                // offer card, and then three buttons.
                linearLayout.removeAllViews();
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                int spacerDp = welcomeActivity.isTv ? 8 : 18;
                Activity host = (Activity) welcomeActivity.screenLayout.host;
                View spacer = new View(host);
                // The spacer is 1 px wide and only adds vertical space, 8 dp on TV and 18 dp
                // elsewhere.
                spacer.setLayoutParams(new LinearLayout.LayoutParams(1, MediaUtils.dpToPx(host, spacerDp)));
                linearLayout.addView(spacer);
                linearLayout.addView(welcomeActivity.screenLayout.createLogo(welcomeActivity.isTv ? 120 : 104));
                TextView title = welcomeActivity.screenLayout.createTitle(14, "Bem-vindo ao PlayNova");
                title.setGravity(Gravity.CENTER);
                linearLayout.addView(title);
                TextView subtitle = welcomeActivity.screenLayout.createSubtitle(8, "Seu player M3U com TV ao vivo, filmes e séries, favoritos e histórico sincronizados entre celular e TV.");
                subtitle.setGravity(Gravity.CENTER);
                linearLayout.addView(subtitle);
                LinearLayout createVerticalContainer = MediaUtils.createVerticalContainer(welcomeActivity);
                createVerticalContainer.setPadding(MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f), MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f), MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f), MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f));
                String formatDuration = planService.formatDuration();
                // The active flag switches between the trial-offer wording with its green badge
                // and the plain account-creation wording.
                boolean z = planService.active;
                if (z) {
                    createVerticalContainer.addView(MediaUtils.createBadge(welcomeActivity, "OFERTA DE BOAS-VINDAS", 0xFF3DDC97), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // The title resolves like this: when inactive it is "Crie sua conta". When active
                // with an empty duration it is "Teste grátis", and otherwise the duration text is
                // appended.
                TextView createTextView = MediaUtils.createTextView(welcomeActivity, !z ? "Crie sua conta" : formatDuration.isEmpty() ? "Teste grátis" : "Teste grátis por ".concat(formatDuration), welcomeActivity.isTv ? 24.0f : 21.0f, -854277, 1);
                createTextView.setLayoutParams(welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
                createVerticalContainer.addView(createTextView);
                createVerticalContainer.addView(welcomeActivity.screenLayout.createSubtitle(6, !z ? welcomeActivity.isTv ? "Para criar sua conta, escaneie o QR Code com seu celular." : "Crie sua conta para usar o player completo." : welcomeActivity.isTv ? "Para criar sua conta e começar o teste, escaneie o QR Code com seu celular. O teste começa assim que a conta é criada." : "O teste começa assim que você criar sua conta. Você usa o player completo e decide depois se quer continuar."));
                View divider = new View(welcomeActivity);
                divider.setBackgroundColor(0xFF24364B);
                createVerticalContainer.addView(divider, welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 16));
                // The price block appears only when a monthly plan exists. Without one, the card
                // ends at the divider.
                Plan findMonthlyPlan = planService.findMonthlyPlan();
                if (findMonthlyPlan != null) {
                    TextView createTextView2 = MediaUtils.createTextView(welcomeActivity, (z ? "Depois do teste, continue com o plano " : "Plano ") + findMonthlyPlan.name, welcomeActivity.isTv ? 15.0f : 13.0f, -6180152, 0);
                    createTextView2.setLayoutParams(welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
                    createVerticalContainer.addView(createTextView2);
                    LinearLayout priceRow = new LinearLayout(welcomeActivity);
                    priceRow.setOrientation(LinearLayout.HORIZONTAL);
                    priceRow.setGravity(Gravity.BOTTOM);
                    priceRow.addView(MediaUtils.createTextView(welcomeActivity, MediaUtils.formatPriceCents(findMonthlyPlan.priceCents), welcomeActivity.isTv ? 40.0f : 34.0f, 0xFFF2F6FB, Typeface.BOLD));
                    int periodDays = findMonthlyPlan.periodDays;
                    // Periods up to 31 days read as "/mês". Longer ones, such as 90 days, use
                    // formatDaysOrMonths.
                    TextView periodText = MediaUtils.createTextView(welcomeActivity, periodDays <= 31 ? " /mês" : " / " + MediaUtils.formatDaysOrMonths(periodDays), welcomeActivity.isTv ? 17.0f : 15.0f, 0xFFA1B2C8, Typeface.NORMAL);
                    periodText.setPadding(0, 0, 0, MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 6.0f));
                    priceRow.addView(periodText);
                    priceRow.setLayoutParams(welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
                    createVerticalContainer.addView(priceRow);
                    String deviceCount = MediaUtils.formatDeviceCount(findMonthlyPlan.devices);
                    StringBuilder features = new StringBuilder("Todos os recursos do player");
                    features.append(deviceCount.isEmpty() ? "" : " · ".concat(deviceCount));
                    createVerticalContainer.addView(welcomeActivity.screenLayout.createSubtitle(2, features.toString()));
                    StringBuilder otherPlans = new StringBuilder();
                    // Every plan except the monthly one is listed, compared by reference. Two
                    // other plans give "NameA priceA  ·  NameB priceB", and the line is omitted
                    // when there are none.
                    Iterator<Plan> iterator = ((ArrayList<Plan>) planService.resource).iterator();
                    while (iterator.hasNext()) {
                        Plan plan = iterator.next();
                        if (plan != findMonthlyPlan) {
                            if (otherPlans.length() > 0) {
                                otherPlans.append("  ·  ");
                            }
                            otherPlans.append(plan.name);
                            otherPlans.append(' ');
                            otherPlans.append(MediaUtils.formatPriceCents(plan.priceCents));
                        }
                    }
                    if (otherPlans.length() > 0) {
                        TextView otherPlansText = MediaUtils.createTextView(welcomeActivity, "Também há ".concat(otherPlans.toString()), welcomeActivity.isTv ? 14.0f : 12.0f, 0xFF8696AD, Typeface.NORMAL);
                        otherPlansText.setLayoutParams(welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
                        createVerticalContainer.addView(otherPlansText);
                    }
                }
                linearLayout.addView(createVerticalContainer, welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 22));
                // On TV the primary button always offers QR login whatever the offer state. On
                // phones its label follows the same active and duration logic as the card title.
                View createActionButton = MediaUtils.createActionButton(welcomeActivity, !welcomeActivity.isTv ? !z ? "Criar conta" : formatDuration.isEmpty() ? "Testar grátis" : "Testar grátis por ".concat(formatDuration) : "Entrar com o celular (QR Code)", 0);
                // Kinds 0, 1 and 2 tie the three buttons to their separate WelcomeClickListener
                // actions.
                createActionButton.setOnClickListener(new WelcomeClickListener(welcomeActivity, 0));
                linearLayout.addView(createActionButton, welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, welcomeActivity.screenLayout.getToolbarHeight(), 20));
                View createActionButton2 = MediaUtils.createActionButton(welcomeActivity, "Conhecer os planos", 1);
                createActionButton2.setOnClickListener(new WelcomeClickListener(welcomeActivity, 1));
                ScreenLayout screenLayout3 = welcomeActivity.screenLayout;
                linearLayout.addView(createActionButton2, screenLayout3.createParams(-1, screenLayout3.getToolbarHeight(), 10));
                View loginButton = MediaUtils.createActionButton(welcomeActivity, welcomeActivity.isTv ? "Já tenho conta: entrar com e-mail e senha" : "Já tenho conta", 2);
                loginButton.setOnClickListener(new WelcomeClickListener(welcomeActivity, 2));
                linearLayout.addView(loginButton, welcomeActivity.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, welcomeActivity.screenLayout.getToolbarHeight(), 6));
                // Posted to the button's message queue, so the UiTask runs after this rebuild
                // returns and the new views are attached.
                createActionButton.post(new UiTask(3, createActionButton));
                return;
        }
    }
}
