package app.ui;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * Kind 0 opens plans; any other kind refreshes the UI.
     */
    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                mainActivity.openPlans();
                return;
            default:
                mainActivity.refreshUi();
                return;
        }
    }
}
