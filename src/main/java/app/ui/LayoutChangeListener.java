package app.ui;

import android.view.View;

import app.dispatch.UiTask;

/** Kind 0: when the tour overlay changes size (rotation, window resize), its step is laid out again. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final TourOverlay tour;

    public LayoutChangeListener(int kind, TourOverlay tour) {
        this.kind = kind;
        this.tour = tour;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of size moves the targets; a plain relayout keeps the card where it is.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            view.post(new UiTask(9, tour));
        }
    }
}
