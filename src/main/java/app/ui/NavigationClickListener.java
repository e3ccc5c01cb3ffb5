/*
 * The action set at construction decides what a dialog click does: 0 opens AccountActivity, 1
 * opens PlansActivity, and any other value restarts playback in a PlayerActivity. The which
 * argument is ignored, so every button wired to one instance behaves the same.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.PlayerActivity;

/** Handlers de clique de dialogos: abrir conta, abrir planos ou acao do player. */
public final class NavigationClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int action;

    public NavigationClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                Activity activity = this.activity;
                activity.startActivity(new Intent(activity, AccountActivity.class));
                return;
            case 1:
                Activity caller = this.activity;
                caller.startActivity(new Intent(caller, PlansActivity.class));
                return;
            default:
                // Casts unconditionally, so the activity must be a PlayerActivity whenever action
                // is neither 0 nor 1.
                PlayerActivity playerActivity = (PlayerActivity) this.activity;
                // The current channel is recorded to history before the player rewinds to position
                // 0 and resumes.
                playerActivity.recordHistory(playerActivity.currentChannel);
                playerActivity.player.seekTo(0L);
                playerActivity.player.play();
                return;
        }
    }
}
