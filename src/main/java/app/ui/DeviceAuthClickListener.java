/*
 * Dialog button listener for the account screen that hands its value to an AccountActionTask on
 * the activity's executor, with the task's action code picked by mode.
 */
package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.AccountActivity;

public final class DeviceAuthClickListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;
    public final String value;

    public DeviceAuthClickListener(AccountActivity accountActivity, String value, int mode) {
        this.mode = mode;
        this.activity = accountActivity;
        this.value = value;
    }

    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final AccountActivity accountActivity = this.activity;
        switch (this.mode) {
            // Modes 0 and 1 show the TV authorization loading state before queuing action 0 or 5
            // respectively.
            case 0:
                accountActivity.setLoading("Autorizando a televisão…", true);
                accountActivity.executor.execute(new AccountActionTask(accountActivity, this.value, 0));
                return;
            case 1:
                accountActivity.setLoading("Autorizando a televisão…", true);
                accountActivity.executor.execute(new AccountActionTask(accountActivity, this.value, 5));
                return;
            default:
                // Any other mode queues action 3 without showing a loading state.
                accountActivity.executor.execute(new AccountActionTask(accountActivity, this.value, 3));
                return;
        }
    }
}
