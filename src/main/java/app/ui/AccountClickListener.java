/*
 * Handles taps on AccountActivity's controls with one listener class: the int given at
 * construction picks which branch of onClick runs. Each branch reads or changes the activity's
 * public state (tvEmailMode, isTv, executor). It then calls back into the activity to redraw, open
 * another screen, start a background step or finish.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlansActivity;

/** Click actions of AccountActivity, selected by {@link #action}. */
public final class AccountClickListener implements View.OnClickListener
{
    /**
     * Values 0 to 8 have their own branch, and any other value finishes the activity.
     */
    public final int action;
    public final AccountActivity activity;

    public AccountClickListener(AccountActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        switch (action)
        {
            case 0 -> { activity.tvEmailMode = true; activity.renderContent(); }
            case 1 -> {
                activity.startActivity(new Intent(activity, PlansActivity.class));
            }
            case 2 -> activity.onAccountReady();
            // Progress is shown before AccountStepTask is queued, so it is visible while the
            // task runs on the executor.
            case 3 -> { activity.setLoading("Carregando dispositivos…", true); activity.executor.execute(new AccountStepTask(activity, 1)); }
            case 4 -> {
                // The flag is written to private preferences before MainActivity starts. apply()
                // updates the in-memory copy at once, so MainActivity reads true even if the disk
                // write has not finished.
                SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("lorvevo_ui_state", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("tour_requested", true).apply();
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                // removes the screens above it, instead of stacking a new copy. finish() then
                // closes this screen as well.
                activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                activity.finish();
            }
            // Nothing changes until the user confirms. Only the positive button runs
            // AccountDialogClickListener kind 1, and cancel just closes.
            case 5 -> { DialogBuilder builder = new DialogBuilder(activity);
                builder.title = activity.isTv ? "Desvincular esta TV?" : "Sair da conta?";
                builder.message = "Suas listas e favoritos ficam salvos neste aparelho, mas deixam de sincronizar até você entrar de novo.";
                builder.negativeText = "Cancelar";
                builder.negativeListener = null;
                builder.positiveText = activity.isTv ? "Desvincular" : "Sair";
                builder.positiveListener = new AccountDialogClickListener(activity, 1);
                builder.show();
                return; }
            // The clicked view is disabled before the redraw, so further taps on it do nothing.
            case 6 -> { v.setEnabled(false); activity.renderContent(); }
            case 7 -> {
                activity.startActivity(new Intent(activity, PlansActivity.class));
            }
            case 8 -> { v.setEnabled(false); activity.renderContent(); }
            default -> activity.finish();
        }
    }
}
