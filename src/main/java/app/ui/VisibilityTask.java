/*
 * Runnable that sets the visibility of one holder's letter view, matching ChannelViewHolder's
 * showAction and hideAction fields.
 */
package app.ui;

import android.view.View;

/**
 * Kind 0 hides the letter view. Any other kind shows it.
 */
public final class VisibilityTask implements Runnable {
    public final int kind;
    public final ChannelViewHolder holder;

    public VisibilityTask(ChannelViewHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // GONE also removes the view from layout, unlike INVISIBLE.
                this.holder.letterView.setVisibility(View.GONE);
                return;
            default:
                this.holder.letterView.setVisibility(View.VISIBLE);
                return;
        }
    }
}
