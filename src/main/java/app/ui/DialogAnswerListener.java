package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.SeekBar;

import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlayerActivity;

import java.util.ArrayList;

/**
 * Dialog listener whose {@code kind} fixes the types of activity and value: 0 category picked
 * (MainActivity, the category values, "" first for all), 1 save the watched threshold (MainActivity,
 * the SeekBar), 2 accept a pairing submission (MainActivity, the submission), 3 open the update
 * (MainActivity, download URL), 4 play the next episode and 5 resume (PlayerActivity), 6 resume
 * setting picked (MainActivity, the values).
 */
public final class DialogAnswerListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object value;
    public final int kind;

    public DialogAnswerListener(Activity activity, Object value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) activity;
                ArrayList categories = (ArrayList) value;
                if (which < 0 || which >= categories.size()) {
                    return;
                }
                main.selectedCategory = (String) categories.get(which);
                // The chips are rebuilt so the picked one is shown selected, then the list goes back
                // to the top.
                main.renderCatalog();
                main.channelList.scrollToPosition(0);
                return;
            }
            case 1: {
                MainActivity main = (MainActivity) activity;
                // Progress 0..15 stands for 80..95 %, as WatchedThresholdListener shows it.
                int percent = 80 + Math.max(0, Math.min(15, ((SeekBar) value).getProgress()));
                main.uiStatePrefs.prefs.edit().putInt("complete_threshold", percent).apply();
                main.showToast("Conteúdos serão marcados como concluídos ao chegar a " + percent + "%.", false);
                return;
            }
            case 2: {
                // Pairing (pairing helper's case): the confirmed submission moves from "submitted"
                // to "processing" under the server's lock, then TaskRunnable 4 imports it.
                MainActivity main = (MainActivity) activity;
                PairingServer server = main.pairingServer;
                if (server == null) {
                    return;
                }
                boolean accepted;
                synchronized (server) {
                    server.checkExpiry();
                    accepted = !server.closed && server.state.equals("submitted") && server.pendingSource == value;
                    if (accepted) {
                        server.state = "processing";
                        server.message = "";
                        server.stateChangedAt = System.currentTimeMillis();
                    }
                }
                if (accepted) {
                    main.heroDetail.setText("Importando lista…");
                    main.ioExecutor.execute(new TaskRunnable(main, server, value, 4));
                } else {
                    main.showToast("Esta solicitação não está mais disponível. Gere um novo código.", true);
                }
                return;
            }
            case 3: {
                MainActivity main = (MainActivity) activity;
                String url = (String) value;
                if (!MediaUtils.isHttpUrl(url) || !MediaUtils.openUrl(main, url)) {
                    main.showToast("Não foi possível abrir o endereço da atualização.", true);
                }
                return;
            }
            case 4: {
                // Player (player helper's case): "Reproduzir" on "Próximo episódio".
                PlayerActivity player = (PlayerActivity) activity;
                player.currentChannel = (Channel) value;
                player.loadCurrent(true);
                return;
            }
            case 5: {
                // Player (player helper's case): "Continuar de onde parou".
                PlayerActivity player = (PlayerActivity) activity;
                if (player.player != null) {
                    player.recordHistory(player.currentChannel);
                    player.player.seekTo(((WatchProgress) value).positionMs);
                    player.player.play();
                }
                return;
            }
            default: {
                MainActivity main = (MainActivity) activity;
                String[] modes = (String[]) value;
                if (which >= 0 && which < modes.length) {
                    main.uiStatePrefs.prefs.edit().putString("resume_mode", modes[which]).apply();
                    main.showToast(which == 0 ? "O app vai perguntar antes de continuar." : "Conteúdos começados vão continuar de onde pararam.", false);
                }
            }
        }
    }
}
