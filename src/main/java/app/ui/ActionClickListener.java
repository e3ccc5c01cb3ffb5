package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.dispatch.DeferredActionTask;
import br.com.lorvevo.m3uplayer.AccountActivity;

/**
 * General-purpose click listener. What the four Object slots hold depends on mode, and a wrong
 * type fails at the cast with ClassCastException.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object context;
    public final Object view;
    public final Object data;
    public final Object extra;

    public ActionClickListener(Object context, Object view, Object data, Object extra, int mode) {
        this.mode = mode;
        this.context = context;
        this.view = view;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(View clicked) {
        Object data = this.data;
        Object extra = this.extra;
        Object view = this.view;
        Object context = this.context;
        switch (mode) {
            case 0: {
                int requestCode = AccountActivity.REQUEST_CODE;
                AccountActivity activity = (AccountActivity) context;
                activity.getClass();
                EditText emailField = (EditText) view;
                // Both fields are trimmed, so leading and trailing spaces are also dropped from
                // the password.
                activity.email = emailField.getText().toString().trim();
                EditText passwordField = (EditText) data;
                activity.password = passwordField.getText().toString().trim();
                activity.submit(activity.isSignUp, emailField, passwordField, (EditText) extra, null);
                return;
            }
            case 1: {
                int requestCode = AccountActivity.REQUEST_CODE;
                AccountActivity activity = (AccountActivity) context;
                activity.getClass();
                Button resendButton = (Button) view;
                // The button is disabled before the resend is queued, so further clicks do nothing
                // until something re-enables it.
                resendButton.setEnabled(false);
                ApiClient api = (ApiClient) data;
                api.showInfo("Enviando um novo código…");
                String email = (String) extra;
                DeferredActionTask task = new DeferredActionTask(activity, email, resendButton, api, 2);
                activity.executor.execute(task);
                return;
            }
            default: {
                z0.f_2 adapter = (z0.f_2) context;
                adapter.getClass();
                W.d_2 player = (W.d_2) (r.N_2) view;
                // Nothing changes unless c(29) returns true.
                if (player.c(29)) {
                    y.z_2 exoPlayer = (y.z_2) player;
                    L.j_2 parameters = exoPlayer.G();
                    parameters.getClass();
                    L.i_2 builder = new L.i_2(parameters);
                    z0.o_2 track = (z0.o_2) extra;
                    I0.Y_2 trackIndices = I0.G_2.o(track.b);
                    r.U_2 group = (r.U_2) data;
                    r.V_2 override = new r.V_2(group, trackIndices);
                    builder.a(override.a.c);
                    builder.q.put(override.a, override);
                    builder.f(track.a.b.c);
                    L.j_2 updated = new L.j_2(builder);
                    exoPlayer.U(updated);
                    String label = track.c;
                    // The chosen track's label is stored only when e is 0. The dialog is dismissed
                    // in every case.
                    switch (adapter.e) {
                        case 0:
                            adapter.f.f_3.d[1] = label;
                            break;
                        default:
                            break;
                    }
                    adapter.d.k.dismiss();
                }
                return;
            }
        }
    }
}
