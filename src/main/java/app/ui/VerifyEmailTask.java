/*
 * Background job that sends the email and code to the verify-email endpoint, stores the returned
 * tokens, and then hands the result or the error to the UI thread through runOnUiThread.
 */
package app.ui;

import android.widget.Button;

import br.com.lorvevo.m3uplayer.AccountActivity;

import org.json.JSONObject;

public final class VerifyEmailTask implements Runnable {
    public final AccountActivity activity;
    public final String email;
    public final String code;
    public final AppDialog dialog;
    public final Button button;
    public final ApiClient listener;

    public VerifyEmailTask(AccountActivity activity, String email, String code, AppDialog dialog, Button button, ApiClient listener) {
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.dialog = dialog;
        this.button = button;
        this.listener = listener;
    }

    @Override
    public final void run() {
        String email = this.email;
        String code = this.code;
        AppDialog dialog = this.dialog;
        AccountActivity activity = this.activity;
        activity.getClass();
        try {
            ApiClient api = activity.apiClient;
            api.getClass();
            // addDeviceInfo adds to the email-and-code body before it is sent as a POST.
            JSONObject response = api.request("POST", "/api/auth/verify-email", api.addDeviceInfo(new JSONObject().put("email", email).put("code", code)), false, true);
            // token_type falls back to "user" when absent. The tokens are saved on this thread
            // before the UI hears of success.
            activity.accountPrefs.saveTokens(response.optString("token"), response.optString("token_type", "user"), response.optJSONObject("account"), response.optString("refresh_token"));
            // TaskRunnable kind 3 gets the dialog and the full response on the UI thread.
            activity.runOnUiThread(new TaskRunnable(activity, dialog, response, 3));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorDisplayTask(this.button, this.listener, e, 2));
        }
    }

}
