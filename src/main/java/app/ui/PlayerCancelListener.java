package app.ui;

import android.content.DialogInterface;

import br.com.lorvevo.m3uplayer.PlayerActivity;

/** Trata o cancelamento de um diálogo do PlayerActivity. */
public final class PlayerCancelListener implements DialogInterface.OnCancelListener {
        public final PlayerActivity activity;
        public final WatchProgress item;

        public PlayerCancelListener(PlayerActivity activity, WatchProgress item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Cancelling "Continuar assistindo?" (back or a tap outside) puts the player at the saved
         * position and leaves it paused, as it was while the dialog was up.
         */
        @Override
        public final void onCancel(DialogInterface dialog) {
            PlayerActivity playerActivity = activity;
            playerActivity.player.seekTo(item.positionMs);
            playerActivity.player.pause();
        }
    }
