/*
 * When the dialog is shown, attaches a ResetPasswordClickListener to the dialog's positive button,
 * passing it both fields, the form, the button, the email and the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class VerifyDialogShowListener implements DialogInterface.OnShowListener {
    public final AccountActivity activity;
    public final AppDialog dialog;
    public final EditText codeField;
    public final EditText emailField;
    public final ApiClient form;
    public final String email;

    public VerifyDialogShowListener(AccountActivity activity, AppDialog dialog, EditText codeField, EditText emailField, ApiClient form, String email) {
        this.activity = activity;
        this.dialog = dialog;
        this.codeField = codeField;
        this.emailField = emailField;
        this.form = form;
        this.email = email;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AccountActivity accountActivity = this.activity;
        accountActivity.getClass();
        AppDialog dialog = this.dialog;
        Button positiveButton = dialog.positiveButton;
        // setOnClickListener replaces any click listener set earlier on this button, so its clicks
        // go only to the new listener.
        positiveButton.setOnClickListener(new ResetPasswordClickListener(accountActivity, this.codeField, this.emailField, this.form, positiveButton, this.email, dialog));
    }
}
