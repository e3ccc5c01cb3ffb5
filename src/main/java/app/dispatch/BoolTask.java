package app.dispatch;

import app.ui.StateSync;

import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

import player.core.FlagEvent;
import player.core.PlayerComponentListener;
import player.core.PlayerController;
import player.util.ChannelMaskMapper;

/**
 * Like UiTask2 but carries a boolean. taskId picks the case, and target is cast to the type that
 * case expects.
 */
public final class BoolTask implements Runnable {
    public final int taskId;
    public final Object target;
    public final boolean flag;

    public BoolTask(Object target, boolean flag, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean flag = this.flag;
        Object target = this.target;

        switch (taskId) {
            case 0: {
                PlayerComponentListener sink = ((EventPoster) target).sink;

                int apiLevel = ChannelMaskMapper.apiLevel;
                PlayerController playerController = sink.player;

                // The event goes out only on a change, so setting the same value again notifies no
                // one.
                if (playerController.skipSilenceEnabled != flag) {
                    playerController.skipSilenceEnabled = flag;
                    FlagEvent event = new FlagEvent(1, flag);
                    playerController.listeners.sendEvent(23, event);
                }

                return;
            }

            case 1: {
                String[] sections = MainActivity.sectionKeys;
                ((MainActivity) target).scheduleRefresh(flag);

                return;
            }

            default: {
                SeriesActivity activity = (SeriesActivity) target;

                // The activity may be destroyed before this runs; then neither the label nor the
                // sync is touched.
                if (!activity.destroyed) {
                    // The label names the next action, so a favourite offers removal.
                    activity.favoriteButton.setText(flag ? "★  Remover dos favoritos" : "☆  Favoritar série");
                    StateSync.requestSync(activity.getApplicationContext(), null, false);
                }

                return;
            }
        }
    }
}
