/*
 * Runs off the UI thread. It posts the email, code and new password to the reset endpoint without
 * authentication, then moves back to the UI thread: TaskRunnable in mode 2 on success, or
 * ErrorDisplayTask in mode 3 with the exception on failure.
 */
package app.ui;

import android.widget.Button;

import br.com.lorvevo.m3uplayer.AccountActivity;

import org.json.JSONObject;

public final class ResetPasswordTask implements Runnable {
    public final AccountActivity activity;
    public final String email;
    public final String code;
    public final String password;
    public final AppDialog callback;
    public final Button button;
    public final ApiClient api;

    public ResetPasswordTask(AccountActivity activity, String email, String code, String password,
                      AppDialog callback, Button button, ApiClient api) {
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.password = password;
        this.callback = callback;
        this.button = button;
        this.api = api;
    }

    @Override
    public final void run() {
        String email = this.email;
        String code = this.code;
        String password = this.password;
        AppDialog callback = this.callback;
        AccountActivity owner = this.activity;

        try {
            // Because the call is unauthenticated, no token is sent, and the 401 retry path never
            // runs, so a rejected code comes back directly as an ApiException.
            owner.apiClient.request("POST",
                "/api/auth/reset-password",
                (new JSONObject()).put("email", email).put("code", code).put("password", password),
                false,
                true);
            owner.runOnUiThread(new TaskRunnable((Object) owner, (Object) callback, (Object) email, 2));
        } catch (Exception e) {
            owner.runOnUiThread(new ErrorDisplayTask(this.button, this.api, e, 3));
        }
    }
}
