package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.JobTask;

/**
 * A focused view grows to 102.5% over 90 ms and shrinks back on blur. Elevation changes only when
 * the device is not low on memory.
 */
public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final ChannelAdapter adapter;
    public final int elevation;
    public final ViewGroup parent;

    public FocusScaleListener(ChannelAdapter adapter, int elevation, ViewGroup parent) {
        this.adapter = adapter;
        this.elevation = elevation;
        this.parent = parent;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        view.animate().scaleX(hasFocus ? 1.025f : 1.0f).scaleY(hasFocus ? 1.025f : 1.0f).setDuration(90L).start();
        if (!adapter.lowMemory) {
            view.setElevation(hasFocus ? elevation : 0.0f);
        }
        // Posted so it runs after this focus callback returns; only for items inside a
        // RecyclerView.
        if (hasFocus && (parent instanceof RecyclerView)) {
            view.post(new JobTask(parent, view, 7));
        }
    }
}
