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
         * On cancel, the event carrying the item's extra is sent to the player first, and then
         * playback stops.
         */
        @Override
        public final void onCancel(DialogInterface dialog) {
            PlayerActivity a = activity;
            a.player.sendEvent(5, item.extra);
            a.player.stop();
        }
    }
