package app.ui;

import br.com.lorvevo.m3uplayer.AccountActivity;

/**
 * Shows an exception on the account screen. Every kind does the same thing. Instances are posted
 * with runOnUiThread, so showError runs on the UI thread.
 */
public final class ErrorReporter implements Runnable {
    public final int kind;
    public final AccountActivity activity;
    public final Exception error;

    public ErrorReporter(AccountActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        Exception error = this.error;
        AccountActivity activity = this.activity;
        switch (kind) {
            case 0:
                int unused = AccountActivity.REQUEST_CODE;

                activity.showException(error);
                return;
            case 1:
                int unused2 = AccountActivity.REQUEST_CODE;

                activity.showException(error);
                return;
            case 2:
                int unused3 = AccountActivity.REQUEST_CODE;

                activity.showException(error);
                return;
            case 3:
                int unused4 = AccountActivity.REQUEST_CODE;

                activity.showException(error);
                return;
            case 4:
                int unused5 = AccountActivity.REQUEST_CODE;

                activity.showException(error);
                return;
            default:
                int unused6 = AccountActivity.REQUEST_CODE;

                activity.showException(error);
                return;
        }
    }
}
