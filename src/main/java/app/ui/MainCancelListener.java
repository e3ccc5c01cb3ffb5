package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.MainActivity;

/** Cancel (back key, outside tap) of main-screen dialogs. Kind 1: "Confirmar importação". */
public final class MainCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final int kind;

    public MainCancelListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 1: {
                // Pairing (pairing helper's case): a cancelled confirmation counts as a rejection.
                PairingServer server = activity.pairingServer;
                if (server != null) {
                    server.cancel();
                }
                return;
            }
        }
    }
}
