/*
 * Puts three unrelated jobs behind one Runnable, picked by kind, and reads target, arg and time
 * differently in each. Kind 0 fetches the account from /api/me, saves its fields into AccountPrefs
 * and posts kind 1 to the UI thread with the same plan code and time. Kind 1 redraws PlansActivity
 * and reports whether the plan changed.
 */
package app.ui;

import org.json.JSONObject;

import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.PlansActivity;

/** Runnable chosen by {@link #kind}: account refresh for PlansActivity, its UI update, or a player listener event. */
public final class PlansTask implements Runnable
{
    public final int kind;
    public final Object target;
    public final Object arg;
    public final long time;

    /**
     * The argument order differs from the field order: target, arg, time, then kind.
     */
    public PlansTask(Object target, Object arg, long time, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.time = time;
    }

    @Override
    public void run()
    {
        Object callback = this.arg;
        long op = this.time;
        switch (kind)
        {
            case 0 -> { String plan = (String) callback;
                PlansActivity obj = (PlansActivity) this.target;
                try
                {
                    // Any exception, or a reply with no account object, ends the task without
                    // posting the UI update.
                    JSONObject account = new ApiClient(obj).request("GET", "/api/me", null, true, true).optJSONObject("account");
                    if (account != null)
                    {
                        AccountPrefs store = obj.accountPrefs;
                        store.applyAccountFields(store.prefs.edit(), account).apply();
                        obj.runOnUiThread(new PlansTask(obj, plan, op, 1));
                    }
                }
                catch (Exception ignored)
                {
                }
            }
            case 1 -> { Object obj = this.target;
                // The posted task may run after the screen has closed, so it stops if the activity
                // is finishing or destroyed.
                if (((PlansActivity) obj).isFinishing() || ((PlansActivity) obj).isDestroyed()) { return; }
                ((PlansActivity) obj).pendingCode = "";
                ((PlansActivity) obj).renderPlans();
                // Severity 0 means nothing changed: the stored plan still equals arg and
                // access-until still equals time, so the payment-not-seen text is shown. Any
                // difference gives severity 1 and the plan-updated text.
                int severity = (((String) callback).equals(((PlansActivity) obj).accountPrefs.getPlan()) && op == ((PlansActivity) obj).accountPrefs.getAccessUntil()) ? 0 : 1;
                String statusText = (severity != 0
                        ? "Plano atualizado: " + MediaUtils.getPlanLabel(((PlansActivity) obj).accountPrefs.getPlan()) + "."
                        : "Ainda não vimos o pagamento. Pode levar alguns instantes para aparecer.");
                ((PlansActivity) obj).screenLayout.showMessage(severity, statusText);
            }
            // Any kind other than 0 or 1 expects a target of type EventPoster: the renderer's first
            // frame (arg = its output, time = render time in ms) goes to the analytics collector.
            default -> { app.dispatch.EventPoster dispatcher = (app.dispatch.EventPoster) this.target;
                dispatcher.sink.onRenderedFirstFrame(arg, time);
            }
        }
    }
}
