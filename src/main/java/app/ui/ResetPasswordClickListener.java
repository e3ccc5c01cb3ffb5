/*
 * Validates the password-reset form when the button is clicked, showing an error in the shared
 * message panel when input is invalid. For valid input it clears the error, disables the button so
 * further taps cannot start a second request, and hands a ResetPasswordTask to the activity's
 * executor.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class ResetPasswordClickListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final EditText codeField;
    public final EditText passwordField;
    public final ApiClient api;
    public final Button button;
    public final String email;
    public final AppDialog callback;

    public ResetPasswordClickListener(AccountActivity activity, EditText codeField, EditText passwordField,
                               ApiClient api, Button button, String email, AppDialog callback) {
        this.activity = activity;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.api = api;
        this.button = button;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        AccountActivity owner = this.activity;
        // Non-digits are removed before the length check; for example, "12 34-56" becomes "123456"
        // and passes.
        String code = this.codeField.getText().toString().replaceAll("\\D", "");
        String password = this.passwordField.getText().toString();
        if (code.length() != 6) {
            this.api.showError("Digite os 6 n\u00fameros do c\u00f3digo.");
        } else if (password.length() < 8) {
            this.api.showError("A nova senha precisa ter pelo menos 8 caracteres.");
        } else {
            this.api.showError(null);
            this.button.setEnabled(false);
            owner.executor.execute(new ResetPasswordTask(owner, this.email, code, password, this.callback, this.button, this.api));
        }
    }
}
