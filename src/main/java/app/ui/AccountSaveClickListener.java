package app.ui;

import android.view.View;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class AccountSaveClickListener implements View.OnClickListener {
  public final AccountActivity account;
  public final EditText emailField;
  public final EditText nameField;

  public AccountSaveClickListener(AccountActivity ownerActivity, EditText emailInput, EditText nameInput) {
    account = ownerActivity;
    emailField = emailInput;
    nameField = nameInput;
  }

  @Override
  public final void onClick(View v) {
    AccountActivity accountActivity = account;
    // Both fields are trimmed. The name is read only in register mode; otherwise the previous
    // value stays.
    accountActivity.typedEmail = emailField.getText().toString().trim();
    if(accountActivity.registerMode) {
      accountActivity.typedName = nameField.getText().toString().trim();
    }

    // The e-mail form is left, so the screen is drawn again with the QR code.
    accountActivity.tvEmailMode = false;
    accountActivity.renderContent();
  }
}
