/*
 * Runs one step of the account screen flow on AccountActivity, chosen by an action code. The steps
 * that call the API pass their results back with runOnUiThread, so they are meant for a worker
 * thread, while the other steps touch views directly. Logout chains into the render step once the
 * local session is cleared.
 */
package app.ui;

import app.dispatch.JobTask;

import br.com.lorvevo.m3uplayer.AccountActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountStepTask implements Runnable {
    public final int action;
    public final AccountActivity activity;

    public AccountStepTask(AccountActivity accountActivity, int action) {
        this.action = action;
        this.activity = accountActivity;
    }

    @Override
    public final void run() {
        AccountActivity accountActivity = this.activity;
        switch (this.action) {
            case 0:
                accountActivity.setLoading(null, false);
                DialogBuilder dialogBuilder = new DialogBuilder(accountActivity);
                dialogBuilder.title = "TV vinculada";
                dialogBuilder.message = "A televisão foi vinculada à sua conta Lumeo.";
                dialogBuilder.cancelable = false;
                dialogBuilder.positiveText = "Voltar para canais";
                // Listener mode 4 handles the only button; as the dialog isn't cancelable, back
                // presses and outside touches don't dismiss it.
                dialogBuilder.positiveListener = new AccountDialogClickListener(accountActivity, 4);
                dialogBuilder.show();
                return;
            case 1:
                try {
                    // The "items" array is null when the response lacks it and is handed to the UI
                    // task as is.
                    JSONArray devices = accountActivity.apiClient.request("GET", "/api/devices", null, true, true).optJSONArray("items");
                    accountActivity.runOnUiThread(new JobTask(accountActivity, devices, 5));
                    return;
                } catch (Exception e) {
                    // Any failure, including the request itself, is reported on the UI thread
                    // through error reporter mode 3.
                    accountActivity.runOnUiThread(new ErrorReporter(accountActivity, e, 3));
                    return;
                }
            case 2:
                // The session was saved by the login: show the account and start its first sync.
                accountActivity.onAccountReady();
                return;
            case 3:
                try {
                    accountActivity.apiClient.request("POST", "/api/auth/logout", new JSONObject(), true, true);
                } catch (Exception unused) {
                    // The local session is cleared even if the server call fails.
                }
                // Runs after the request attempt whatever its outcome; clearSession keeps the
                // installation id and clock offset.
                accountActivity.accountPrefs.clearSession();
                // Re-rendering is posted as action 4 because this step runs off the UI thread.
                accountActivity.runOnUiThread(new AccountStepTask(accountActivity, 4));
                return;
            case 4:
                accountActivity.renderContent();
                return;
            case 5:
                accountActivity.finish();
                return;
            default:
                // Every action code above 5 lands here and shows the removal message in the
                // screen's banner.
                accountActivity.screenLayout.showMessage(0, "Aparelho removido.");
                return;
        }
    }
}
