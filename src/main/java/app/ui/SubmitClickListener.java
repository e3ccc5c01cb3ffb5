package app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.dispatch.DeferredActionTask;
import br.com.lorvevo.m3uplayer.AccountActivity;

import org.json.JSONObject;

/**
 * "Enviar código" of the password recovery dialog: checks the e-mail on the UI thread, then asks
 * the server (on the activity's executor) to send a reset code. The answer opens the new-password
 * form (DeferredActionTask kind 1); a failure shows its message in the dialog.
 */
public final class SubmitClickListener implements View.OnClickListener, Runnable {
    public final AccountActivity activity;
    public final EditText emailField;
    public final ApiClient form;
    public final Button button;
    public final AppDialog dialog;
    public String email = "";

    public SubmitClickListener(AccountActivity activity, EditText emailField, ApiClient form, Button button, AppDialog dialog) {
        this.activity = activity;
        this.emailField = emailField;
        this.form = form;
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String typed = emailField.getText().toString().trim();
        if (typed.isEmpty()) {
            form.showError("Digite o e-mail da sua conta.");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(typed).matches()) {
            form.showError("Confira o e-mail. Ele deve ter um formato como nome@exemplo.com.");
            return;
        }
        form.showError(null);
        // Disabled until the answer arrives, so the code is not requested twice.
        button.setEnabled(false);
        email = typed;
        activity.executor.execute(this);
    }

    @Override
    public final void run() {
        AccountActivity owner = this.activity;
        try {
            ApiClient api = owner.apiClient;
            JSONObject response = api.request("POST", "/api/auth/forgot-password",
                    api.addDeviceInfo(new JSONObject().put("email", email)), false, true);
            owner.runOnUiThread(new DeferredActionTask(owner, dialog, response, email, 1));
        } catch (Exception e) {
            owner.runOnUiThread(new ErrorDisplayTask(button, form, e, 0));
        }
    }
}
