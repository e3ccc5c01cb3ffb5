package app.ui;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.UiTask;
import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.R;

/** Click listener that runs one of several actions on {@link #target}, chosen by {@link #kind}. */
public final class DispatchClickListener implements View.OnClickListener
{
    /**
     * Selects the branch in onClick. The target must have the type that branch casts to, or the
     * click throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v)
    {
        switch (kind)
        {
            case 0 -> ((UiTask) target).run();
            // Does nothing while no channel is loaded. Otherwise playback is forced on and the
            // player is released and attached again.
            case 1 -> { ChannelPlayerView panel = (ChannelPlayerView) target;
                if (panel.channel != null) { panel.playWhenReady = true; panel.release(); panel.attachPlayer(); }
            }
            // Flips the current state. A checked-change listener on the box fires just as it would
            // for a direct tap.
            case 2 -> { CheckBox box = (CheckBox) target; box.setChecked(!box.isChecked()); }
            case 3 -> ((PlansActivity) target).finish();
            case 4 -> { z0.q_2 dialog = (z0.q_2) target; dialog.k(!dialog.l0); }
            // Acts only when a player is set and c(29) holds. Otherwise the click does nothing and
            // the dialog stays open.
            case 5 -> { z0.q_2 dialog = ((z0.f_2) target).f;
                r.N_2 pl = dialog.j0;
                if (pl != null && ((W.d_2) pl).c(29))
                {
                    L.j_2 old = ((y.z_2) dialog.j0).G();
                    pl = dialog.j0;
                    L.i_2 builder = new L.i_2(old);
                    builder.a(1);
                    builder.f(1);
                    L.j_2 p = new L.j_2(builder);
                    ((y.z_2) pl).U(p);
                    String str = dialog.getResources().getString(2131427372);
                    dialog.f_3.d[1] = str;
                    dialog.k.dismiss();
                }
            }
            // i2 stays -1 when the holder has no adapter, is not laid out, or belongs to a
            // different adapter than the RecyclerView's current one.
            case 6 -> { z0.l_2 h = (z0.l_2) target;
                C0.G_2 ogAdapter = h.s;
                int i2 = -1;
                z0.l_2 h2 = h;
                if (ogAdapter != null)
                {
                    RecyclerView rv = h.r;
                    if (rv != null)
                    {
                        C0.G_2 view = rv.getAdapter();
                        if (view != null)
                        {
                            int ids = rv.F(h2);
                            if (ids != -1 && h.s == view) { i2 = ids; }
                        }
                    }
                }
                z0.q_2 holder = h.x;
                View view2 = holder.z;
                // getClass() throws if z is null, so d never runs with a null view. Any position
                // other than 0 or 1, including -1, only dismisses the dialog.
                if (i2 == 0) { view2.getClass(); holder.d(holder.g_3, view2); }
                else if (i2 == 1) { view2.getClass(); holder.d(holder.i, view2); }
                else { holder.k.dismiss(); }
            }
            // Same guard as kind 5: with no player, or when c(29) is false, the click is ignored.
            case 7 -> { z0.q_2 dialog = ((z0.f_2) target).f;
                r.N_2 pl = dialog.j0;
                if (pl != null && ((W.d_2) pl).c(29))
                {
                    L.j_2 old = ((y.z_2) dialog.j0).G();
                    pl = dialog.j0;
                    L.i_2 builder = new L.i_2(old);
                    builder.a(3);
                    builder.p = -3;
                    builder.c(new String[0]);
                    builder.o = 0;
                    L.j_2 p = new L.j_2(builder);
                    ((y.z_2) pl).U(p);
                    dialog.k.dismiss();
                }
            }
            // Every kind not listed above lands here, including negative ones. g() always runs,
            // and a view with neither id gets only that call.
            default -> { z0.v_2 animator = (z0.v_2) target;
                animator.g();
                if (v.getId() == R.id.show_animator) { animator.q.start(); }
                else if (v.getId() == R.id.hide_animator) { animator.r.start(); }
            }
        }
    }
}
