package app.auth;

import android.content.Context;

import app.dispatch.JobTask;
import app.ui.AccountPrefs;
import app.ui.ApiClient;
import app.ui.BackgroundExecutor;
import app.ui.PlanCatalog;
import app.ui.PlanHelper;
import app.ui.StateSync;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Background account work chosen by kind: 3 fetches the plan catalogue and hands it to the waiting
 * screens; 4 and 5 ask StateSync for a background sync (after playback or a preview was left).
 */
public final class AuthWorker implements Runnable {
    public final Context context;
    public final int kind;

    public AuthWorker(Context context, int kind) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                try {
                    JSONObject response = new ApiClient(context).request("GET", "/api/plans", null, false, true);
                    // Only a catalogue that parses into at least one paid plan replaces the cache.
                    if (response != null && PlanCatalog.parsePlans(response) != null) {
                        context.getSharedPreferences("lorvevo_plans", 0).edit()
                                .putString("json", response.toString()).apply();
                    }
                } catch (Exception ignored) {
                    // Without the server the cached or built-in plans stay in use.
                }
                PlanHelper plans = PlanCatalog.loadPlans(context);
                ArrayList<Object> waiting;
                synchronized (PlanCatalog.listeners) {
                    waiting = new ArrayList<>(PlanCatalog.listeners);
                    PlanCatalog.listeners.clear();
                    PlanCatalog.fetching = false;
                }
                BackgroundExecutor.post(new JobTask(waiting, plans, 16));
                return;
            }
            default: {
                // Signed-out devices have nothing to sync.
                if (new AccountPrefs(context, 1).hasToken()) {
                    StateSync.requestSync(context, null, true);
                }
            }
        }
    }
}
