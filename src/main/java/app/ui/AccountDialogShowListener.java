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

    public AccountDialogShowListener(AccountActivity accountActivity, AppDialog appDialog, EditText editText, ApiClient apiClient) {
        this.activity = accountActivity;
        this.form = appDialog;
        this.inputField = editText;
        this.callback = apiClient;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = AccountActivity.REQUEST_CODE;
        AccountActivity accountActivity = this.activity;
        AppDialog appDialog = this.form;
        Button button = appDialog.positiveButton;
        button.setOnClickListener(new SubmitClickListener(accountActivity, this.inputField, this.callback, button, appDialog));
    }
}
