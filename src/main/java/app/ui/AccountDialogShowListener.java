package app.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class AccountDialogShowListener implements DialogInterface.OnShowListener {
    public final AccountActivity activity;
    public final AppDialog form;
    public final EditText inputField;
    public final ApiClient callback;

    public AccountDialogShowListener(AccountActivity activity, AppDialog form, EditText inputField, ApiClient callback) {
        this.activity = activity;
        this.form = form;
        this.inputField = inputField;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AppDialog form = this.form;
        Button button = form.positiveButton;
        button.setOnClickListener(new SubmitClickListener(this.activity, this.inputField, this.callback, button, form));
    }
}
