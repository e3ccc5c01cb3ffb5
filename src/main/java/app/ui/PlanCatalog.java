/*
 * Supplies the plan list. loadPlans parses the plans JSON cached in shared preferences and falls
 * back to three built-in paid plans when nothing usable is stored. requestPlanRefresh limits how
 * often a background AuthWorker fetch is queued and collects listeners while a fetch is in flight.
 * The listeners list also serves as the lock for fetching and lastFetchTime.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.auth.AuthWorker;
import app.media.MediaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo de planos: lê o cache local, com planos padrão quando não houver cache válido. */
public abstract class PlanCatalog
{
    /**
     * A single worker thread, so queued refreshes run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public static final ArrayList<ScreenUpdater> listeners = new ArrayList<>();
    public static boolean fetching;
    /**
     * Wall-clock start time of the last refresh in ms. 0 means no refresh has started yet.
     */
    public static volatile long lastFetchTime;

    public static PlanHelper parsePlans(JSONObject value)
    {
        if (value == null)
        {
            return null;
        }

        // Accepts either {"plans": [...]} or an object whose values are plan objects. Entries that
        // are not objects are dropped.
        ArrayList<JSONObject> nodes = new ArrayList<>();
        JSONArray data = value.optJSONArray("plans");
        if (data != null)
        {
            for (int index = 0; index < data.length(); index++)
            {
                JSONObject node = data.optJSONObject(index);
                if (node != null)
                {
                    nodes.add(node);
                }
            }
        }
        else
        {
            Iterator<String> keys = value.keys();
            while (keys.hasNext())
            {
                JSONObject node = value.optJSONObject(keys.next());
                if (node != null)
                {
                    nodes.add(node);
                }
            }
        }

        Plan trial = new Plan("trial", "Teste grátis", 0, 0, 0, 2);
        ArrayList<Plan> paid = new ArrayList<>();
        // Becomes false when a trial entry is marked inactive, though the default trial is still
        // returned.
        boolean status = true;
        for (JSONObject node : nodes)
        {
            String selected = node.optString("code", "");
            if ("trial".equals(selected) && !node.optBoolean("active", true))
            {
                status = false;
            }
            // Entries with no code, or with active set to false, are skipped. active counts as
            // true when absent.
            if (selected.isEmpty() || !node.optBoolean("active", true))
            {
                continue;
            }

            int price = Math.max(0, node.optInt("price_cents", 0));
            Plan plan = new Plan(selected, node.optString("name", MediaUtils.getPlanLabel(selected)), price, Math.max(0, node.optInt("duration_days", 0)), Math.max(0, node.optInt("duration_hours", 0)), Math.max(0, node.optInt("device_limit", 0)));
            // Zero-price plans other than the trial are dropped, and a trial entry replaces the
            // default trial. For example, an inactive trial, monthly at 1490 and promo at 0 give
            // status false, the default trial and paid = [monthly].
            if ("trial".equals(selected) || price <= 0)
            {
                if ("trial".equals(selected))
                {
                    trial = plan;
                }
            }
            else
            {
                paid.add(plan);
            }
        }

        // a catalog without paid plans is treated as invalid
        if (paid.isEmpty())
        {
            return null;
        }
        Collections.sort(paid, new SortComparator(2));
        return new PlanHelper(trial, paid, false, status);
    }

    public static void requestPlanRefresh(Context context, ScreenUpdater listener)
    {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        synchronized (listeners)
        {
            // While a fetch is running, new listeners join it instead of starting another one.
            if (fetching)
            {
                if (listener != null)
                {
                    listeners.add(listener);
                }
                return;
            }
            // Within 10 minutes (600000 ms) of the last start, the call returns without
            // registering the listener.
            if (lastFetchTime != 0L && now - lastFetchTime < 600000L)
            {
                return;
            }
            fetching = true;
            lastFetchTime = now;
            if (listener != null)
            {
                listeners.add(listener);
            }
        }
        // Submitted outside the lock. The application context keeps the worker from holding on to
        // the caller's activity.
        executor.execute(new AuthWorker(app, 3));
    }

    public static PlanHelper loadPlans(Context context)
    {
        String raw = context.getApplicationContext().getSharedPreferences("lorvevo_plans", 0).getString("json", "");
        if (!raw.isEmpty())
        {
            try
            {
                PlanHelper cached = parsePlans(new JSONObject(raw));
                if (cached != null)
                {
                    return cached;
                }
            }
            catch (Exception ignored)
            {
            }
        }

        // Reached when nothing is cached, when the JSON is malformed, or when it has no active
        // paid plan. Prices are in cents, and the third PlanHelper argument is true only in this
        // fallback path.
        ArrayList<Plan> fallback = new ArrayList<>();
        fallback.add(new Plan("monthly", "Mensal", 1490, 30, 0, 2));
        fallback.add(new Plan("semiannual", "Semestral", 4990, 180, 0, 2));
        fallback.add(new Plan("annual", "Anual", 8990, 365, 0, 3));
        return new PlanHelper(new Plan("trial", "Teste grátis", 0, 0, 0, 2), fallback, true, true);
    }

}
