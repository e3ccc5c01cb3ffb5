/*
 * Applies a boolean result to a target picked by taskId. Id 0 passes the skip-silence state to the
 * analytics collector, id 1 passes a refresh request to the main screen, and any other id labels
 * the series favorite button.
 */
package app.dispatch;

import app.ui.StateSync;

import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

/**
 * Like JobTask but carries a boolean. taskId picks the case, and target is cast to the type that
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
                ((EventPoster) target).sink.onSkipSilenceEnabledChanged(flag);

                return;
            }

            case 1: {
                ((MainActivity) target).scheduleRefresh(flag);

                return;
            }

            // Every id other than 0 and 1 lands here, so JobTask case 22's id 2 reaches this
            // branch with the series' new favorite state.
            default: {
                SeriesActivity activity = (SeriesActivity) target;

                // The update is skipped if the screen was torn down before this task ran.
                // Otherwise the button is relabeled and a sync is requested through the
                // application context, not the activity.
                if (!activity.destroyed) {
                    activity.favoriteButton.setText(flag ? "★  Remover dos favoritos" : "☆  Favoritar série");
                    StateSync.requestSync(activity.getApplicationContext(), null, false);
                }

                return;
            }
        }
    }
}
