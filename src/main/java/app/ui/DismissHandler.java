package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final PairingServer session;

    public DismissHandler(MainActivity activity, PairingServer pairingServer) {
        this.activity = activity;
        this.session = pairingServer;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // A pending refresh is cancelled on every dismiss, whichever session the dialog belonged
        // to.
        activity.mainHandler.removeCallbacks(activity.pendingRefreshTask);
        PairingServer current = activity.loadingTask;
        // This session is closed only when another non-null session has become current. If no
        // session is current, or this one still is, it stays open.
        if (current != null && current != this.session) {
            this.session.close();
        }
    }
}
