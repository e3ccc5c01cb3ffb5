package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final PairingServer pairingServer;

    public DismissHandler(MainActivity activity, PairingServer pairingServer) {
        this.activity = activity;
        this.pairingServer = pairingServer;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        PairingServer current = activity.pairingServer;
        // This session is closed only when another non-null session has become current. If no
        // session is current, or this one still is, it stays open.
        if (current != null && current != this.pairingServer) {
            this.pairingServer.stop();
        } else {
            // The status ticker stops only with the current session's dialog: the dialog replaced by
            // "Gerar novo código" is dismissed after the new one has posted its ticker.
            activity.mainHandler.removeCallbacks(activity.pairingStatusTask);
        }
    }
}
