package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.MainActivity;

/**
 * Dialog button and item handler of the main screen; {@code kind} picks the action:
 * 0 plans, 1 account, 4 reject a pairing submission, 5 a Settings item, 6 a "Gerenciar listas"
 * row, 7 how to add a list (address, file or phone), 8 a profile choice.
 */
public final class DialogClick implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogClick(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.openPlans();
                return;
            case 1:
                activity.openAccount();
                return;
            case 4: {
                // Pairing (pairing helper's case): "Cancelar" on "Confirmar importação" rejects the
                // submitted list; the phone's page then reports the cancellation.
                PairingServer server = activity.pairingServer;
                if (server != null) {
                    server.cancel();
                }
                return;
            }
            case 5:
                // Same order as the items built by MainScreenClickListener case 15.
                if (which == 0) {
                    activity.showThresholdSettings();
                } else if (which == 1) {
                    activity.uiStatePrefs.prefs.edit().putBoolean("tour_requested", true).apply();
                    activity.startTour();
                } else {
                    activity.clearFilters();
                }
                return;
            case 6:
                // playlistSources keeps the order of the names shown, so which maps straight to it.
                if (which >= 0 && which < activity.playlistSources.size()) {
                    activity.showListOptions(activity.playlistSources.get(which));
                }
                return;
            case 7:
                if (which == 0) {
                    activity.showAddListDialog();
                } else if (which == 1) {
                    activity.pickFile(null);
                } else {
                    new MainScreenClickListener(activity, 0).onClick(null);
                }
                return;
            default:
                activity.setProfile(which == 1);
        }
    }
}
