/*
 * Handles clicks on AccountActivity forms. The untyped fields are cast according to mode, so the
 * caller must pass objects of the matching types or the click throws ClassCastException. Mode 0
 * submits the name, e-mail and password fields, and mode 1 starts a resend of the confirmation
 * code. Any other mode ignores the click.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.dispatch.DeferredActionTask;
import br.com.lorvevo.m3uplayer.AccountActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object context;
    public final Object view;
    public final Object data;
    public final Object extra;

    public ActionClickListener(Object context, Object view, Object data, Object extra, int mode) {
        this.mode = mode;
        this.context = context;
        this.view = view;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(View clicked) {
        Object data = this.data;
        Object extra = this.extra;
        Object view = this.view;
        Object context = this.context;
        switch (mode) {
            case 0: {
                AccountActivity activity = (AccountActivity) context;
                activity.getClass();
                EditText nameField = (EditText) view;
                // The fields are read (and the name and e-mail trimmed) by submitCredentials, in
                // the register or login mode now on screen.
                EditText emailField = (EditText) data;
                EditText passwordField = (EditText) extra;
                activity.submitCredentials(activity.registerMode, nameField, emailField, passwordField, null);
                return;
            }
            case 1: {
                AccountActivity activity = (AccountActivity) context;
                activity.getClass();
                Button resendButton = (Button) view;
                // The resend button is disabled from this point, so repeated clicks cannot queue a
                // second resend.
                resendButton.setEnabled(false);
                ApiClient api = (ApiClient) data;
                api.showMessage("Enviando um novo código…");
                String email = (String) extra;
                // The resend runs on the executor. It receives the e-mail, the disabled button and
                // the ApiClient that showed the status message.
                activity.executor.execute(new DeferredActionTask(activity, email, resendButton, api, 2));
                return;
            }
        }
    }
}
