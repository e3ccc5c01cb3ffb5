/*
 * Serves two roles through untyped fields. For plans, source is a Plan and resource a list of
 * Plans, used to pick the monthly plan and to format its price and duration. For Wi-Fi, source is
 * the application Context, and updateWifiLock creates the WifiLock on demand, stores it in
 * resource and acquires or releases it. The methods cast these fields without checks, so each
 * instance must be built with the constructor for its role.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import app.media.MediaUtils;
import androidx.media3.common.util.Log;

import java.util.ArrayList;

/**
 * Formata os dados de planos e controla o WifiLock da reprodução. Para planos,
 * source é o plano e resource a lista de planos; para o WifiLock, source é o
 * Context e resource o WifiLock.
 */
public final class PlanHelper {

    public final Object source;
    public Object resource;
    public boolean enabled;
    public boolean active;

    /**
     * Both modes store the application context; resource stays null until updateWifiLock creates
     * the lock.
     */
    public PlanHelper(Activity activity, int mode) {
        switch (mode) {
            case 2:
                source = activity.getApplicationContext();
                return;
            default:
                source = activity.getApplicationContext();
                return;
        }
    }

    public PlanHelper(Plan source, ArrayList<Plan> resource, boolean enabled, boolean active) {
        this.source = source;
        this.resource = resource;
        this.enabled = enabled;
        this.active = active;
    }

    public Plan findMonthlyPlan() {
        ArrayList<Plan> plans = (ArrayList<Plan>) resource;
        // Prefers the plan with id monthly, then the first plan. Returns null only for an empty
        // list.
        for (Plan p : plans) if ("monthly".equals(p.id)) return p;
        return plans.isEmpty() ? null : plans.get(0);
    }

    public String priceLabel() {
        Plan p = findMonthlyPlan();
        if (p == null) return "";
        // Plans of 31 days or fewer get the per-month suffix; longer ones show the price alone.
        return MediaUtils.formatPriceCents(p.priceCents) + (p.periodDays <= 31 ? "/mês" : "");
    }

    public void updateWifiLock(boolean isLive) {
        // The lock is created once, on the first call with isLive true.
        if (isLive && resource == null) {
            WifiManager wifiManager = (WifiManager) ((Context) source).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Log.w("WifiLockManager", "WifiManager is null, therefore not creating the WifiLock.");
                return;
            }
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ExoPlayer:WifiLockManager");
            resource = wifiLock;
            // Not reference counted, so a single release undoes any number of acquires.
            wifiLock.setReferenceCounted(false);
        }
        // enabled records the last request. The lock is acquired only when isLive and active are
        // both true, and released otherwise.
        enabled = isLive;
        WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) resource;
        if (wifiLock != null) {
            if (isLive && active) {
                wifiLock.acquire();
            } else {
                wifiLock.release();
            }
        }
    }

    public String formatDuration() {
        // Returns empty when active is false or the duration is not positive.
        if (!active) return "";
        int hours = ((Plan) source).durationHours;
        if (hours <= 0) return "";
        if (hours == 1) return "1 hora";
        // Under 48 hours the result is shown in hours; otherwise in whole days, rounded down. For
        // example, 36 gives 36 horas and 50 gives 2 dias.
        return hours < 48 ? hours + " horas" : hours / 24 + " dias";
    }

}
