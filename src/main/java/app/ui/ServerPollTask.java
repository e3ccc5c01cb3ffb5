/*
 * Handles the result of one account poll and decides how polling continues. Results from an older
 * request or for a closing activity are dropped. An approved state with a token stores the account
 * tokens and moves the activity on. Other answers post an ActionRunnable for the same requestId
 * after a delay that depends on the outcome, or end on the expired-code screen.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;

import br.com.lorvevo.m3uplayer.AccountActivity;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Handles one poll result. A null response means the request failed, and statusCode then holds the
 * status code checked below.
 */
public final class ServerPollTask implements Runnable {
    public final AccountActivity activity;
    public final int requestId;
    public final JSONObject response;
    public final int statusCode;

    public ServerPollTask(AccountActivity activity, int requestId, JSONObject response, int statusCode) {
        this.activity = activity;
        this.requestId = requestId;
        this.response = response;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        AccountActivity activity = this.activity;
        int generation = activity.generation;
        int requestId = this.requestId;
        // A result is used only when its requestId equals the activity's current generation. A
        // mismatched result schedules nothing, which ends that poll chain.
        if (requestId == generation && !activity.isFinishing() && !activity.isDestroyed()) {
            Handler handler = activity.mainHandler;
            JSONObject response = this.response;
            if (response != null) {
                // Any response resets the failure count, so the offline message needs three
                // failures in a row.
                activity.attempts = 0;
                String state = response.optString("state");
                // "approved" with an empty token fails this test and falls through to the pending
                // branch, so it is polled again.
                if ("approved".equals(state) && !response.optString("token").isEmpty()) {
                    activity.accountPrefs.saveTokens(response.optString("token"), response.optString("token_type", "user"), response.optJSONObject("account"), response.optString("refresh_token"));
                    activity.clearPairing();
                    activity.showMessage(1, "TV conectada", "Sincronizando sua conta…");
                    activity.onAccountReady();
                } else if (!"expired".equals(state) && !"claimed".equals(state)) {
                    if (response.has("expires_in")) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // expires_in is in seconds and is turned into an elapsedRealtime deadline.
                        // Example: 600 gives now + 600000 ms.
                        activity.expiresAt = response.optLong("expires_in") * 1000 + elapsedRealtime;
                    }
                    // Any state other than approved, expired or claimed is treated as pending and
                    // polled again after 2 s.
                    handler.postDelayed(new ActionRunnable(requestId, 0, activity), 2000);
                } else {
                    activity.showCodeExpired();
                }
            } else {
                int statusCode = this.statusCode;
                // 404 and 410 end polling on the expired screen, 429 waits 6 s, and any other
                // failure waits 3 s.
                if (statusCode != HttpURLConnection.HTTP_NOT_FOUND && statusCode != HttpURLConnection.HTTP_GONE) {
                    if (statusCode == 429) {
                        handler.postDelayed(new ActionRunnable(requestId, 0, activity), 6000);
                    } else {
                        activity.attempts++;
                        // Equality shows the message once, on the third failure in a row, and
                        // polling carries on either way.
                        if (activity.attempts == 3) {
                            activity.showMessage(2, "Sem conexão com o servidor", "A TV continua tentando. Confira a internet da TV.");
                        }
                        handler.postDelayed(new ActionRunnable(requestId, 0, activity), 3000);
                    }
                } else {
                    activity.showCodeExpired();
                }
            }
        }
    }
}
