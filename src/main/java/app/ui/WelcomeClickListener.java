/*
 * Click handler for the welcome screen, chosen by mode. Mode 0 opens the account screen for
 * registration, and mode 1 opens the plans screen. Any other mode opens the account screen for
 * login, and the tv_email extra carries the activity's isTv flag.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.WelcomeActivity;

public final class WelcomeClickListener implements View.OnClickListener {
    public final int mode;
    public final WelcomeActivity activity;

    public WelcomeClickListener(WelcomeActivity welcomeActivity, int mode) {
        this.mode = mode;
        this.activity = welcomeActivity;
    }

    @Override
    public final void onClick(View view) {
        WelcomeActivity welcomeActivity = this.activity;
        switch (this.mode) {
            case 0:
                welcomeActivity.getClass();
                welcomeActivity.startActivity(new Intent(welcomeActivity, AccountActivity.class).putExtra("mode", "register"));
                // finish closes the welcome screen, so Back from the account screen does not
                // return to it.
                welcomeActivity.finish();
                return;
            case 1:
                welcomeActivity.getClass();
                welcomeActivity.startActivity(new Intent(welcomeActivity, PlansActivity.class));
                // No finish here, so leaving the plans screen returns to the welcome screen.
                return;
            default:
                welcomeActivity.getClass();
                // On a TV the login screen opens on the e-mail form.
                welcomeActivity.startActivity(new Intent(welcomeActivity, AccountActivity.class).putExtra("mode", "login").putExtra("tv_email", welcomeActivity.isTv));
                welcomeActivity.finish();
                return;
        }
    }
}
