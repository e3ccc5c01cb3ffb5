package app.ui;

import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

import org.json.JSONObject;

/**
 * Sign-in refused with device_limit_reached: shows the device picker (on the UI thread); the
 * device picked is released by signing in again with it as release_device_id.
 */
public final class AccountTask implements Runnable, StringCallback {
    public final AccountActivity activity;
    public final JSONObject body;
    public final EditText nameInput;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final int kind;

    public AccountTask(AccountActivity activity, JSONObject body, EditText nameInput, EditText emailInput,
                       EditText passwordInput, int kind) {
        this.activity = activity;
        this.body = body;
        this.nameInput = nameInput;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.showDeviceLimit(body, this);
    }

    @Override
    public final void onResult(String deviceId) {
        activity.submitCredentials(false, nameInput, emailInput, passwordInput, deviceId);
    }
}
