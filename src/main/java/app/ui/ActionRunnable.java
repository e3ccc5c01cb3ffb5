package app.ui;

import android.os.SystemClock;

import app.auth.TvAuthTask;
import br.com.lorvevo.m3uplayer.AccountActivity;

/**
 * One tick of the TV login poll. It runs only for the code still on screen (same generation); past
 * the code's deadline it shows the expired notice, otherwise it asks the server for the status.
 */
public final class ActionRunnable implements Runnable {
    public final int requestId;
    public final int kind;
    public final AccountActivity activity;

    public ActionRunnable(int requestId, int kind, AccountActivity activity) {
        this.requestId = requestId;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AccountActivity account = this.activity;
        if (requestId != account.generation || account.isFinishing() || account.isDestroyed()) {
            return;
        }
        if (account.deviceCode.isEmpty() || SystemClock.elapsedRealtime() >= account.expiresAt) {
            account.showCodeExpired();
            return;
        }
        account.executor.execute(new TvAuthTask(account, account.deviceCode, requestId));
    }
}
