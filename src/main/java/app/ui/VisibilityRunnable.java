package app.ui;

import android.view.View;
import android.widget.TextView;

import br.com.lorvevo.m3uplayer.MainActivity;

/**
 * Modes 0 and 2 hide the view with GONE. Mode 1 and any other value make it visible.
 */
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
                String[] keys = MainActivity.sectionKeys;
                // GONE also frees the view's layout space.
                view.setVisibility(View.GONE);
                return;
            case 1:
                String[] keys2 = MainActivity.sectionKeys;
                view.setVisibility(View.VISIBLE);
                return;
            case 2:
                String[] keys4 = MainActivity.sectionKeys;
                view.setVisibility(View.GONE);
                return;
            default:
                String[] keys3 = MainActivity.sectionKeys;
                view.setVisibility(View.VISIBLE);
                return;
        }
    }
}
