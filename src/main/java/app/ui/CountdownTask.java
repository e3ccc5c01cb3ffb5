/*
 * Runnable that keeps one of two repeating loops going on MainActivity's mainHandler, chosen by
 * kind. Kind 0 runs the periodic update and reposts itself after the activity's sync interval. Any
 * other kind is a pairing countdown that ticks once a second. Each tick refreshes the remaining
 * time and reads the pairing server state under the server's lock. It shows the import
 * confirmation once when a submission arrives and sets the detail text for final states.
 */
package app.ui;

import android.app.Dialog;

import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.Locale;

public final class CountdownTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public CountdownTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String status;
        String label;
        ApiClient submission;
        // Kind 0 always reposts itself, while every other kind reposts only from inside the
        // pairing checks below.
        switch (this.kind) {
            case 0:
                MainActivity target = this.activity;
                target.runPeriodicUpdate();
                // Reposting this same instance is what keeps the loop alive, so removing this
                // runnable from mainHandler stops it.
                target.mainHandler.postDelayed(this, target.getSyncIntervalMs());
                return;
            default:
                MainActivity mainActivity = this.activity;
                // Without a pairing server, or once the modal dialog is gone or hidden, the method
                // returns without reposting, and the countdown ends.
                if (mainActivity.pairingServer != null) {
                    Dialog pairingDialog = mainActivity.modalDialog;
                    if (pairingDialog != null && pairingDialog.isShowing()) {
                        // Clamped at zero so the text never shows a negative time. Example: 125000
                        // ms left gives 125000/60000 = 2 minutes and (125000/1000)%60 = 5 seconds,
                        // shown as 2:05.
                        long remainingMs = Math.max(0L, this.activity.pairingServer.expiresAt - System.currentTimeMillis());
                        String formatted = remainingMs == 0L ? "Código expirado" : String.format(Locale.ROOT, "Tempo restante: %d:%02d", remainingMs / 60000, (remainingMs / 1000) % 60);
                        this.activity.heroMeta.setText(formatted);
                        PairingServer pairingServer = this.activity.pairingServer;
                        // checkExpiry and the state are read under the server's lock.
                        synchronized (pairingServer) {
                            pairingServer.checkExpiry();
                            status = pairingServer.state;
                        }
                        if (status.equals("submitted")) {
                            MainActivity main = this.activity;
                            // The flag is set below before the dialog is built, so later ticks
                            // that still see "submitted" do not open a second confirmation.
                            if (!main.importPromptShown) {
                                PairingServer server = main.pairingServer;
                                // The state is read again under the lock because it may have
                                // changed since the read above. The pending source is taken only
                                // if it is still "submitted", otherwise no dialog is shown.
                                synchronized (server) {
                                    server.checkExpiry();
                                    if (server.state.equals("submitted")) {
                                        submission = server.pendingSource;
                                    } else {
                                        submission = null;
                                    }
                                }
                                if (submission != null) {
                                    main.importPromptShown = true;
                                    // The platform value "url" selects the list-address wording,
                                    // and any other value selects the M3U-file wording.
                                    if (((String) submission.platform).equals("url")) {
                                        label = "um endereço de lista";
                                    } else {
                                        label = "um arquivo M3U";
                                    }
                                    DialogBuilder builder = new DialogBuilder(main);
                                    builder.title = "Confirmar importação";
                                    StringBuilder sb = new StringBuilder("Adicionar “");
                                    sb.append((String) submission.baseUrl);
                                    sb.append("” enviado como ");
                                    sb.append(label);
                                    sb.append("?");
                                    builder.message = sb.toString();
                                    builder.negativeText = "Cancelar";
                                    builder.negativeListener = new DialogClick(main, 4);
                                    builder.positiveText = "Adicionar";
                                    builder.positiveListener = new DialogAnswerListener(main, submission, 2);
                                    builder.cancelListener = new MainCancelListener(main, 1);
                                    main.importConfirmDialog = builder.create();
                                    main.importConfirmDialog.show();
                                }
                            }
                        }
                        // "expired" gets the expired message, and "failed" or "rejected" get the
                        // cancelled message. "waiting" with zero time left gets the
                        // session-expired text, and any other state leaves heroDetail unchanged.
                        if (status.equals("expired")) {
                            this.activity.heroDetail.setText("Sessão expirada ou limite de tentativas atingido. Gere novo código.");
                        } else if (!status.equals("failed") && !status.equals("rejected")) {
                            if (remainingMs == 0L && status.equals("waiting")) {
                                this.activity.heroDetail.setText("Sessão expirada. Gere um novo código.");
                            }
                        } else {
                            this.activity.heroDetail.setText("A solicitação foi cancelada ou não pôde ser importada. Gere novo código para tentar novamente.");
                        }
                        // The tick reposts every second while the dialog stays shown, even after
                        // expiry, so state changes keep being picked up.
                        this.activity.mainHandler.postDelayed(this, 1000);
                    }
                }
                return;
        }
    }
}
