/*
 * Runnable that calls one MainActivity action by kind: 0 calls openPlans, and any other value
 * calls refreshUi.
 */
package app.ui;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.openPlans();
                return;
            default:
                this.activity.refreshUi();
                return;
        }
    }
}
