package input;

import br.com.lorvevo.m3uplayer.PlayerActivity;

/**
 * Saves the on-demand position every 5 s while PlayerActivity plays. PlayerEventListener posts it
 * 5 s after playback starts and removes it when playback stops (which saves once more itself).
 * Kind 2 is the only kind PlayerActivity creates.
 */
public final class PositionSaveTask implements Runnable {
    public final int kind;
    public final PlayerActivity activity;

    public PositionSaveTask(int kind, PlayerActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        PlayerActivity activity = this.activity;
        if (activity.player == null || !activity.player.isPlaying()) {
            return;
        }
        activity.savePosition();
        activity.uiHandler.postDelayed(this, 5000L);
    }
}
