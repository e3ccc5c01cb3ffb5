/*
 * Handles a click on a main-screen item according to its kind. Kind 0 routes through account and
 * subscription checks before acting, and every other kind plays the item directly.
 */
package app.ui;

import android.view.View;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Channel item;

    public MainClickListener(MainActivity mainActivity, Channel channel, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.item = channel;
    }

    @Override
    public final void onClick(View view) {
        Channel channel = this.item;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            // The order of checks matters: a user who is not signed in goes to registration and an
            // expired one goes to plans, even when the channel is null. The add-list dialog opens
            // only for a null channel once both checks pass.
            case 0:
                if (mainActivity.isNotSignedIn) {
                    mainActivity.openAccount("register");
                    break;
                } else if (mainActivity.isExpired) {
                    mainActivity.openPlans();
                    break;
                } else if (channel == null) {
                    mainActivity.showAddListDialog();
                    break;
                } else {
                    mainActivity.playItem(channel);
                    break;
                }
            // No sign-in or expiry check runs here, and a null channel is passed straight to
            // playItem.
            default:
                mainActivity.playItem(channel);
                break;
        }
    }
}
