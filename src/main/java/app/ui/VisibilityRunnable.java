/*
 * When run, a TextView is hidden or shown by mode: modes 0 and 2 set it GONE, while mode 1 and any
 * other value set it VISIBLE. When posted to a handler or view, the change happens only when the
 * queue reaches it.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class VisibilityRunnable implements Runnable {
    public final int mode;
    public final TextView view;

    public VisibilityRunnable(TextView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        View view = this.view;
        switch (this.mode) {
            case 0:
                view.setVisibility(View.GONE);
                return;
            case 1:
                view.setVisibility(View.VISIBLE);
                return;
            case 2:
                view.setVisibility(View.GONE);
                return;
            default:
                view.setVisibility(View.VISIBLE);
                return;
        }
    }
}
