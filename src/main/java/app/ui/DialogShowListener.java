package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

/**
 * E-mail confirmation dialog: once shown, "Confirmar" checks and sends the code and "Reenviar
 * código" asks for a new one; both keep the dialog open.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AccountActivity activity;
    public final AppDialog dialog;
    public final ApiClient form;
    public final String email;
    public final EditText codeField;

    public DialogShowListener(AccountActivity activity, AppDialog dialog, ApiClient form, String email, EditText codeField) {
        this.activity = activity;
        this.dialog = dialog;
        this.form = form;
        this.email = email;
        this.codeField = codeField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.positiveButton.setOnClickListener(
                new VerifyCodeClickListener(activity, codeField, form, dialog.positiveButton, email, dialog));
        dialog.negativeButton.setOnClickListener(
                new ActionClickListener(activity, dialog.negativeButton, form, email, 1));
    }
}
