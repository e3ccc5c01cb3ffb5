/*
 * Runs one deferred PlayerActivity action per kind. Each branch reads the activity's state when
 * the task runs, not when it was created.
 */
package app.ui;

import android.view.View;

import app.auth.AuthWorker;
import br.com.lorvevo.m3uplayer.PlayerActivity;

/** PlayerActivity actions run later, selected by {@link #kind}. */
public final class PlayerTask implements Runnable
{
    public final int kind;
    public final PlayerActivity activity;

    public PlayerTask(PlayerActivity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        switch (kind)
        {
            case 0 -> activity.hideControls();
            // Skipped once the activity is finishing or destroyed. Otherwise it refreshes the
            // info, shows the controls and queues AuthWorker kind 4 on BackgroundExecutor.
            case 1 -> { if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.updateInfo();
                activity.showControls(true);
                BackgroundExecutor.submit(new AuthWorker(activity.getApplicationContext(), 4));
            } }
            case 2 -> { if (activity.player != null) { activity.setPlayWhenReady(activity.player.getPlayWhenReady()); } }
            case 3 -> activity.retryCount = 0;
            case 4 -> activity.submitChannelNumber();
            // Hides the layout only if the controls are still not visible when this runs, so a
            // delayed hide does nothing after they have been shown again.
            default -> { if (!activity.controlsVisible) { activity.controlsLayout.setVisibility(View.GONE); } }
        }
    }
}
