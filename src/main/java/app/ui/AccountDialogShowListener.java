/*
 * Wires the account dialog's positive button each time the dialog is shown. It hands the activity,
 * input field, form, button and dialog to a new SubmitClickListener, so the button's click runs
 * that submit handler.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class AccountDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * These four references are stored only so that onShow can pass them on to the submit handler.
     */
    public final AccountActivity activity;
    public final AppDialog dialog;
    public final EditText inputField;
    public final ApiClient form;

    public AccountDialogShowListener(AccountActivity activity, AppDialog dialog, EditText inputField, ApiClient form) {
        this.activity = activity;
        this.dialog = dialog;
        this.inputField = inputField;
        this.form = form;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AppDialog dialog = this.dialog;
        Button button = dialog.positiveButton;
        // A fresh listener is built on every show, replacing whatever listener the button had
        // before.
        button.setOnClickListener(new SubmitClickListener(this.activity, this.inputField, this.form, button, dialog));
    }
}
