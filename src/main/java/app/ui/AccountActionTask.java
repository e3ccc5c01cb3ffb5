/*
 * Runs one account action chosen by mode: either a call to the account API or an update of the
 * AccountActivity screen. Mode 0, mode 3 and every mode above 4 make their network call inside run
 * and pass each outcome back with runOnUiThread, so they are meant to run on the activity's
 * executor. Modes 1, 2 and 4 touch views directly. Mode 4 starts TV approval by showing a loading
 * state and queuing a new task in mode 0.
 */
package app.ui;

import org.json.JSONObject;

import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.AccountActivity;

public final class AccountActionTask implements Runnable {
    public final int mode;
    public final AccountActivity activity;
    /**
     * Holds a different value in each mode: the TV or pairing code for modes 0, 4 and the default,
     * the e-mail address shown in modes 1 and 2, and the device id deleted in mode 3.
     */
    public final String code;

    public AccountActionTask(AccountActivity activity, String code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        AccountActivity activity = this.activity;
        String code = this.code;
        switch (mode) {
            case 0: {
                activity.getClass();
                try {
                    ApiClient api = activity.apiClient;
                    api.getClass();
                    JSONObject response = api.request("POST", "/api/auth/tv/approve", new JSONObject().put("code", code), true, true);
                    // The stored TV code is cleared only after the request returns; a thrown error
                    // skips this line and leaves the code in place.
                    activity.tvLoginCode = "";
                    activity.runOnUiThread(new JobTask(activity, response, 4));
                    return;
                } catch (Exception e) {
                    if (e instanceof ApiException) {
                        ApiException apiError = (ApiException) e;
                        // Only the device-limit error gets its own handler, which receives the
                        // error body and the code. Every other failure, including other API
                        // errors, falls through to ErrorReporter mode 0.
                        if ("device_limit_reached".equals(apiError.errorCode)) {
                            activity.runOnUiThread(new TaskRunnable((Object) activity, (Object) apiError.body, (Object) code, 0));
                            return;
                        }
                    }

                    activity.runOnUiThread(new ErrorReporter(activity, e, 0));
                    return;
                }
            }
            case 1: {
                activity.setLoading(null, false);
                activity.showMessage(1, "Enviamos um código para o seu e-mail", "Digite o código para confirmar a conta.");
                activity.showEmailConfirm(code);
                return;
            }
            case 2: {
                activity.setLoading(null, false);
                activity.showMessage(0, "Falta confirmar seu e-mail", "Enviamos um novo código para " + code + ".");
                activity.showEmailConfirm(code);
                return;
            }
            case 3: {
                activity.getClass();
                try {
                    ApiClient api = activity.apiClient;
                    api.getClass();
                    // The id is URL-encoded so that characters such as a slash or a space stay
                    // inside one path segment.
                    api.request("DELETE", "/api/devices/" + ApiClient.urlEncode(code), null, true, true);
                    activity.runOnUiThread(new AccountStepTask(activity, 6));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReporter(activity, e, 4));
                    return;
                }
            }
            case 4: {
                activity.setLoading("Autorizando a televisão…", true);
                // This mode runs on the UI thread, so it shows the loading text first and leaves
                // the request itself to the executor.
                activity.executor.execute(new AccountActionTask(activity, code, 0));
                return;
            }
            // Any mode not listed above approves a pairing code. On success it clears pairCode and
            // posts step 0; on failure it posts ErrorReporter mode 1.
            default: {
                activity.getClass();
                try {
                    ApiClient api = activity.apiClient;
                    api.getClass();
                    api.request("POST", "/api/pair/approve", new JSONObject().put("code", code), true, true);
                    activity.pairCode = "";
                    activity.runOnUiThread(new AccountStepTask(activity, 0));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReporter(activity, e, 1));
                    return;
                }
            }
        }
    }
}
