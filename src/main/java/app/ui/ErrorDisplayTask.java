/*
 * Runs after a failed request: it re-enables the given button and shows a readable message for the
 * exception through the ApiClient's showError.
 */
package app.ui;

import app.util.AppHelpers;

import android.view.View;
import android.widget.Button;

public final class ErrorDisplayTask implements Runnable {
    public final int kind;
    public final Button button;
    public final ApiClient listener;
    public final Exception error;

    public ErrorDisplayTask(Button button, ApiClient listener, Exception error, int kind) {
        this.kind = kind;
        this.button = button;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public final void run() {
        ApiClient listener = this.listener;
        Exception error = this.error;
        View view = this.button;
        // All four branches do the same two steps, so kind does not change the result.
        // VerifyEmailTask, for example, passes 2.
        switch (this.kind) {
            case 0:
                // This undoes setEnabled(false) done before the request started, as
                // VerifyCodeClickListener does, so the user can try again.
                view.setEnabled(true);
                listener.showError(AppHelpers.userMessage(error));
                return;
            case 1:
                view.setEnabled(true);
                listener.showError(AppHelpers.userMessage(error));
                return;
            case 2:
                view.setEnabled(true);
                listener.showError(AppHelpers.userMessage(error));
                return;
            default:
                view.setEnabled(true);
                listener.showError(AppHelpers.userMessage(error));
                return;
        }
    }

}
