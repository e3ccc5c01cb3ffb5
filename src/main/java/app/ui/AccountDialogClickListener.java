/*
 * Handles dialog buttons for AccountActivity, with action choosing the effect: clear the pending
 * TV code (0) or pairing code (3), queue account step 3 (1), or close the activity (2 and any
 * other value). The index of the pressed button is ignored.
 */
package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class AccountDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AccountActivity activity;

    public AccountDialogClickListener(AccountActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.tvLoginCode = "";
                return;
            case 1: {
                activity.getClass();
                AccountStepTask task = new AccountStepTask(activity, 3);
                // Mode 3 of AccountStepTask is queued on the executor so it does not run on the
                // UI thread.
                activity.executor.execute(task);
                return;
            }
            case 2: {
                activity.finish();
                return;
            }
            case 3:
                activity.pairCode = "";
                return;
            // Any action above 3 closes the activity, the same as action 2.
            default: {
                activity.finish();
            }
        }
    }
}
