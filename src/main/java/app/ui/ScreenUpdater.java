package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.UiTask;
import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.WelcomeActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One updater per screen, chosen by kind: 0 drives MainActivity, 1 drives PlansActivity and any
 * other value drives WelcomeActivity. The activity must match its kind, or the cast in refresh
 * throws ClassCastException.
 */
public final class ScreenUpdater {
    public final int kind;
    public final Activity activity;

    public ScreenUpdater(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    /**
     * Each branch returns early once its activity is finishing or destroyed, so a late refresh
     * never touches views that are being torn down.
     */
    public final void refresh(PlanHelper planService) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.activity;
                // MainActivity is checked through its own destroyed flag rather than
                // isDestroyed().
                if (activity.destroyed || activity.isFinishing()) {
                    return;
                }
                activity.updateMenuState();
                activity.updateTrialBanner();
                return;
            case 1:
                int i = PlansActivity.DEFAULT_VALUE;
                PlansActivity plansActivity = (PlansActivity) this.activity;
                if (plansActivity.isFinishing() || plansActivity.isDestroyed()) {
                    return;
                }
                // The new helper is stored before renderPlans so the render reads the latest
                // plans.
                plansActivity.planHelper = planService;
                plansActivity.renderPlans();
                return;
            default:
                int i2 = WelcomeActivity.DEFAULT_VALUE;
                WelcomeActivity welcomeActivity = (WelcomeActivity) this.activity;
                if (welcomeActivity.isFinishing() || welcomeActivity.isDestroyed()) {
                    return;
                }
                // The key joins price label, trial duration and held state. An identical key means
                // nothing shown would change, so the rebuild is skipped and the current views and
                // focus stay in place.
                String str = planService.priceLabel() + "|" + planService.formatDuration() + "|" + planService.enabled;
                if (str.equals(welcomeActivity.statusText)) {
                    return;
                }
                // The key is stored before rebuilding, so a repeat call with the same data stops
                // at the check above.
                welcomeActivity.statusText = str;
                LinearLayout linearLayout = (LinearLayout) welcomeActivity.screenLayout.content;
                // The whole welcome screen is rebuilt from scratch; nothing from the previous pass
                // is reused.
                linearLayout.removeAllViews();
                linearLayout.setGravity(1);
                ScreenLayout screenLayout = welcomeActivity.screenLayout;
                int i3 = welcomeActivity.tablet ? 8 : 18;
                Activity activity2 = (Activity) screenLayout.host;
                View view = new View(activity2);
                view.setLayoutParams(new LinearLayout.LayoutParams(1, MediaUtils.dpToPx(activity2, i3)));
                linearLayout.addView(view);
                linearLayout.addView(welcomeActivity.screenLayout.createLogo(welcomeActivity.tablet ? 120 : 104));
                TextView createTitle = welcomeActivity.screenLayout.createTitle(14, "Bem-vindo ao PlayNova");
                createTitle.setGravity(17);
                linearLayout.addView(createTitle);
                ScreenLayout screenLayout2 = welcomeActivity.screenLayout;
                TextView createSubtitle = screenLayout2.createSubtitle(8, "Seu player M3U com TV ao vivo, filmes e séries, favoritos e histórico sincronizados entre celular e TV.");
                createSubtitle.setGravity(17);
                linearLayout.addView(createSubtitle);
                LinearLayout createVerticalContainer = MediaUtils.createVerticalContainer(welcomeActivity);
                createVerticalContainer.setPadding(MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f), MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f), MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f), MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 18.0f));
                String formatDuration = planService.formatDuration();
                // The hourly flag switches all copy between trial wording and plain
                // account-creation wording. An empty duration drops the "por ..." suffix, for
                // example "Teste grátis" instead of "Teste grátis por 7 dias".
                boolean z = planService.active;
                if (z) {
                    createVerticalContainer.addView(MediaUtils.createBadge(welcomeActivity, "OFERTA DE BOAS-VINDAS", -12723049), new LinearLayout.LayoutParams(-2, -2));
                }
                TextView createTextView = MediaUtils.createTextView(welcomeActivity, !z ? "Crie sua conta" : formatDuration.isEmpty() ? "Teste grátis" : "Teste grátis por ".concat(formatDuration), welcomeActivity.tablet ? 24.0f : 21.0f, -854277, 1);
                createTextView.setLayoutParams(welcomeActivity.screenLayout.createParams(-1, -2, 10));
                createVerticalContainer.addView(createTextView);
                createVerticalContainer.addView(welcomeActivity.screenLayout.createSubtitle(6, !z ? welcomeActivity.tablet ? "Para criar sua conta, escaneie o QR Code com seu celular." : "Crie sua conta para usar o player completo." : welcomeActivity.tablet ? "Para criar sua conta e começar o teste, escaneie o QR Code com seu celular. O teste começa assim que a conta é criada." : "O teste começa assim que você criar sua conta. Você usa o player completo e decide depois se quer continuar."));
                View view2 = new View(welcomeActivity);
                view2.setBackgroundColor(-14404021);
                createVerticalContainer.addView(view2, welcomeActivity.screenLayout.createParams(-1, 1, 16));
                // With no monthly plan, the price block and the other-plans line are both left
                // out.
                Plan findMonthlyPlan = planService.findMonthlyPlan();
                if (findMonthlyPlan != null) {
                    TextView createTextView2 = MediaUtils.createTextView(welcomeActivity, (z ? "Depois do teste, continue com o plano " : "Plano ") + findMonthlyPlan.name, welcomeActivity.tablet ? 15.0f : 13.0f, -6180152, 0);
                    createTextView2.setLayoutParams(welcomeActivity.screenLayout.createParams(-1, -2, 14));
                    createVerticalContainer.addView(createTextView2);
                    LinearLayout linearLayout2 = new LinearLayout(welcomeActivity);
                    linearLayout2.setOrientation(0);
                    linearLayout2.setGravity(80);
                    linearLayout2.addView(MediaUtils.createTextView(welcomeActivity, MediaUtils.formatPriceCents(findMonthlyPlan.priceCents), welcomeActivity.tablet ? 40.0f : 34.0f, -854277, 1));
                    int i5 = findMonthlyPlan.periodDays;
                    // Periods up to 31 days read as "/mês". Longer ones use formatDaysOrMonths,
                    // for example 90 days.
                    TextView createTextView3 = MediaUtils.createTextView(welcomeActivity, i5 <= 31 ? " /mês" : " / " + MediaUtils.formatDaysOrMonths(i5), welcomeActivity.tablet ? 17.0f : 15.0f, -6180152, 0);
                    createTextView3.setPadding(0, 0, 0, MediaUtils.dpToPx((Activity) welcomeActivity.screenLayout.host, 6.0f));
                    linearLayout2.addView(createTextView3);
                    linearLayout2.setLayoutParams(welcomeActivity.screenLayout.createParams(-1, -2, 2));
                    createVerticalContainer.addView(linearLayout2);
                    String formatDeviceCount = MediaUtils.formatDeviceCount(findMonthlyPlan.devices);
                    StringBuilder sb = new StringBuilder("Todos os recursos do player");
                    sb.append(formatDeviceCount.isEmpty() ? "" : " · ".concat(formatDeviceCount));
                    createVerticalContainer.addView(welcomeActivity.screenLayout.createSubtitle(2, sb.toString()));
                    StringBuilder sb2 = new StringBuilder();
                    // Reference comparison excludes only the monthly plan object itself. The cast
                    // requires plans to be an ArrayList.
                    Iterator<Plan> iterator = ((ArrayList<Plan>) planService.resource).iterator();
                    while (iterator.hasNext()) {
                        Plan next = iterator.next();
                        if (next != findMonthlyPlan) {
                            if (sb2.length() > 0) {
                                sb2.append("  ·  ");
                            }
                            sb2.append(next.name);
                            sb2.append(' ');
                            sb2.append(MediaUtils.formatPriceCents(next.priceCents));
                        }
                    }
                    // The line is left out when the monthly plan is the only plan.
                    if (sb2.length() > 0) {
                        TextView createTextView4 = MediaUtils.createTextView(welcomeActivity, "Também há ".concat(sb2.toString()), welcomeActivity.tablet ? 14.0f : 12.0f, -7956819, 0);
                        createTextView4.setLayoutParams(welcomeActivity.screenLayout.createParams(-1, -2, 8));
                        createVerticalContainer.addView(createTextView4);
                    }
                }
                linearLayout.addView(createVerticalContainer, welcomeActivity.screenLayout.createParams(-1, -2, 22));
                // On tablets the first button always offers QR Code sign-in, whatever the hourly
                // flag says.
                View createActionButton = MediaUtils.createActionButton(welcomeActivity, !welcomeActivity.tablet ? !z ? "Criar conta" : formatDuration.isEmpty() ? "Testar grátis" : "Testar grátis por ".concat(formatDuration) : "Entrar com o celular (QR Code)", 0);
                createActionButton.setOnClickListener(new WelcomeClickListener(welcomeActivity, 0));
                linearLayout.addView(createActionButton, welcomeActivity.screenLayout.createParams(-1, welcomeActivity.screenLayout.getToolbarHeight(), 20));
                View createActionButton2 = MediaUtils.createActionButton(welcomeActivity, "Conhecer os planos", 1);
                createActionButton2.setOnClickListener(new WelcomeClickListener(welcomeActivity, 1));
                ScreenLayout screenLayout3 = welcomeActivity.screenLayout;
                linearLayout.addView(createActionButton2, screenLayout3.createParams(-1, screenLayout3.getToolbarHeight(), 10));
                View createActionButton3 = MediaUtils.createActionButton(welcomeActivity, welcomeActivity.tablet ? "Já tenho conta: entrar com e-mail e senha" : "Já tenho conta", 2);
                createActionButton3.setOnClickListener(new WelcomeClickListener(welcomeActivity, 2));
                ScreenLayout screenLayout4 = welcomeActivity.screenLayout;
                linearLayout.addView(createActionButton3, screenLayout4.createParams(-1, screenLayout4.getToolbarHeight(), 6));
                // Posted to the button's queue so it runs after the rebuilt views are attached.
                createActionButton.post(new UiTask(3, createActionButton));
                return;
        }
    }
}
