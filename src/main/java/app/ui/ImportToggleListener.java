/*
 * Switch listener for one playlist: each checked change hands a BackgroundTask of kind 0, with the
 * playlist and the new state, to the activity's ioExecutor instead of doing the work in the
 * callback.
 */
package app.ui;

import android.widget.CompoundButton;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class ImportToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final Playlist playlist;

    public ImportToggleListener(MainActivity activity, Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity mainActivity = this.activity;
        // getClass() throws NullPointerException if activity is null, before any task is queued.
        mainActivity.getClass();
        mainActivity.ioExecutor.execute(new BackgroundTask(mainActivity, this.playlist, checked, 0));
    }
}
