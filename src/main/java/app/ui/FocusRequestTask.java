/*
 * Posted runnable that moves focus, chosen by mode. Mode 0 focuses the channel list item at
 * position. Any other mode focuses a child of the playlists layout while the menu is open.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class FocusRequestTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int position;

    public FocusRequestTask(MainActivity mainActivity, int position, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.position = position;
    }

    @Override
    public final void run() {
        int position = this.position;
        MainActivity mainActivity = this.activity;
        // When no view holder exists yet, mode 0 only scrolls, so focus needs a later run of the
        // task.
        switch (this.mode) {
            case 0:
                RecyclerView.ViewHolder holder = mainActivity.channelList.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                } else {
                    // No holder is laid out at this position yet, so the list only scrolls to it and
                    // nothing gets focus on this run.
                    mainActivity.channelList.scrollToPosition(position);
                }
                return;
            default:
                // Negative positions are ignored.
                if (position >= 0) {
                    // Nothing happens when the menu is closed or the layout has no children.
                    if (mainActivity.menuOpen && mainActivity.playlistsLayout.getChildCount() != 0) {
                        ViewGroup playlistsLayout = mainActivity.playlistsLayout;
                        // A position past the end is clamped to the last child. Example: position
                        // 7 with 3 children focuses child 2.
                        View child = playlistsLayout.getChildAt(Math.min(position, playlistsLayout.getChildCount() - 1));
                        if (child != null) {
                            child.requestFocus();
                        }
                    }
                }
                return;
        }
    }
}
