/*
 * Carries an exception and a kind code from a background job to the UI thread and hands the
 * exception to the account screen's showException. Every kind, including unknown values, takes
 * that same path.
 */
package app.ui;

import br.com.lorvevo.m3uplayer.AccountActivity;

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
        // Each branch, the default included, makes the same call, so the kind value does not
        // change what the user sees.
        switch (kind) {
            case 0:
                activity.showException(error);
                return;
            case 1:
                activity.showException(error);
                return;
            case 2:
                activity.showException(error);
                return;
            case 3:
                activity.showException(error);
                return;
            case 4:
                activity.showException(error);
                return;
            default:
                activity.showException(error);
                return;
        }
    }
}
