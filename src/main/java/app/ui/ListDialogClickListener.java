/*
 * One click handler serves two dialogs, and its branch is fixed by which constructor built it: the
 * AccountActivity constructor sets mode 0 and the MainActivity one sets mode 1. Mode 0 turns the
 * tapped device into a second confirmation whose positive button passes the callback, the value
 * array and the tapped index to RemoveAndSignInClickListener. Mode 1 reads a trimmed name from the
 * edit field and queues a PlaylistImportTask with the stored string and playlist, or shows a toast
 * when the name is blank.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;

import java.io.Serializable;

/** Handlers de clique do dialogo de aparelhos da conta e do dialogo de nome de lista. */
public final class ListDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Set only by the constructor used; onClick treats any value other than 0 as the list-name
     * branch.
     */
    public final int mode;
    public final Object input;
    /**
     * Holds a StringCallback in mode 0 and a Playlist in mode 1, cast back in onClick.
     */
    public final Object listener;
    /**
     * Typed Serializable so it can hold either a String[] (mode 0) or a single String (mode 1).
     */
    public final Serializable values;
    public final Activity activity;

    public ListDialogClickListener(AccountActivity activity, String[] input, StringCallback listener, String[] values) {
        mode = 0;
        this.activity = activity;
        this.input = input;
        this.listener = listener;
        this.values = values;
    }


    public ListDialogClickListener(MainActivity activity, EditText input, String values, Playlist listener) {
        mode = 1;
        this.activity = activity;
        this.input = input;
        this.values = values;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object listener = this.listener;
        Serializable values = this.values;
        Object input = this.input;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                AccountActivity accountActivity = (AccountActivity) activity;
                // input is the array of names shown in the list, so which indexes the tapped
                // entry.
                String deviceName = ((String[]) input)[which];
                DialogBuilder builder = new DialogBuilder(accountActivity);
                builder.message = deviceName + "\n\nEle deixa de sincronizar até entrar de novo. Depois disso, este aparelho entra na conta.";
                builder.title = "Remover este aparelho?";
                builder.negativeText = "Cancelar";
                builder.negativeListener = null;
                builder.positiveText = "Remover e entrar";
                // The index is forwarded rather than a resolved value, so values must line up with
                // input position by position.
                builder.positiveListener = new RemoveAndSignInClickListener((StringCallback) listener, (String[]) values, which);
                builder.show();
                return;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                String name = ((EditText) input).getText().toString().trim();
                // A name made only of whitespace trims to empty and gets the toast instead of an
                // import.
                if (!name.isEmpty()) {
                    mainActivity.ioExecutor.execute(new PlaylistImportTask(mainActivity, name, (String) values, (Playlist) listener, 0));
                    return;
                } else {
                    mainActivity.showToast("Digite um nome para a lista.", true);
                    return;
                }
        }
    }
}
