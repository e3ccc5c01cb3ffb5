/*
 * Click handler for the verify-code button. It keeps only the digits of the entered code and
 * rejects anything but exactly six. It then clears the error, disables the button and queues a
 * VerifyEmailTask on the activity's executor.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class VerifyCodeClickListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final EditText codeField;
    public final ApiClient form;
    public final Button button;
    public final String email;
    public final AppDialog dialog;

    public VerifyCodeClickListener(AccountActivity activity, EditText codeField, ApiClient form, Button button, String email, AppDialog dialog) {
        this.activity = activity;
        this.codeField = codeField;
        this.form = form;
        this.button = button;
        this.email = email;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AccountActivity accountActivity = this.activity;
        accountActivity.getClass();
        // Example: "12 34-56" becomes "123456" and passes, while "12345" shows the error.
        String code = this.codeField.getText().toString().replaceAll("\\D", "");
        if (code.length() != 6) {
            this.form.showError("Digite os 6 números do código.");
            return;
        }
        this.form.showError(null);
        // The button is disabled so another click cannot start a second request. ErrorDisplayTask
        // re-enables it if the request fails.
        this.button.setEnabled(false);
        accountActivity.executor.execute(new VerifyEmailTask(accountActivity, this.email, code, this.dialog, this.button, this.form));
    }
}
