package app.ui;

import br.com.lorvevo.m3uplayer.MainActivity;

/**
 * A handle on the main screen for the tour. {@code mode} names the views a step highlights:
 * 0 the active panel (the preview card when shown) or else the main panel, 1 the menu button and
 * the app name beside it, 2 the shelf when it has rows or else the channel list.
 */
public final class TourTarget {
    public final MainActivity activity;
    public final int mode;

    public TourTarget(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }
}
