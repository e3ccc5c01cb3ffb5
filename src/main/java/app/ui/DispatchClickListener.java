/*
 * Sends a tap to one of four actions on an untyped target. The caller must pair each kind with the
 * matching target type, or the cast throws ClassCastException. Kinds outside 0 to 3 do nothing.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import app.dispatch.UiTask;
import br.com.lorvevo.m3uplayer.PlansActivity;

/** Click listener that runs one of several actions on {@link #target}, chosen by {@link #kind}. */
public final class DispatchClickListener implements View.OnClickListener
{
    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v)
    {
        switch (kind)
        {
            case 0 -> ((UiTask) target).run();
            case 1 -> { ChannelPlayerView panel = (ChannelPlayerView) target;
                // Only when a channel is loaded, playWhenReady is set to true and the player is
                // released and then attached again.
                if (panel.channel != null) { panel.playWhenReady = true; panel.release(); panel.attachPlayer(); }
            }
            case 2 -> { CheckBox box = (CheckBox) target; box.setChecked(!box.isChecked()); }
            case 3 -> ((PlansActivity) target).finish();
        }
    }
}
