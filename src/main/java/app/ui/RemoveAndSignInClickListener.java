package app.ui;

import android.content.DialogInterface;

/** "Remover e entrar": hands the id of the device shown in the confirmation to the callback. */
public final class RemoveAndSignInClickListener implements DialogInterface.OnClickListener {
    public final StringCallback callback;
    public final String[] ids;
    public final int which;

    public RemoveAndSignInClickListener(StringCallback callback, String[] ids, int which) {
        this.callback = callback;
        this.ids = ids;
        this.which = which;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        callback.onResult(ids[which]);
    }
}
