/*
 * One click handler is shared by several dialogs, and it picks its behaviour from the mode fixed
 * at construction. It reads its two untyped inputs according to that mode. Mode 0 treats both
 * inputs as parallel string arrays indexed by the clicked item, then opens a confirmation whose
 * positive button passes the chosen id to DeviceAuthClickListener. Modes 1 and 2 read trimmed text
 * from edit fields and queue work on the activity's ioExecutor, or show a toast when a field is
 * blank. Any other mode picks a category by index and queues a DeferredActionTask together with
 * the dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import app.dispatch.DeferredActionTask;
import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;

/** Handlers de clique de dialogos de aparelhos da conta e de listas. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0, 1 or 2 falls through to the category
     * branch.
     */
    public final int mode;
    /**
     * Object-typed so one class can carry arrays, EditText fields, a Playlist or a Channel; each
     * branch casts it, so a wrong type for the mode throws ClassCastException on click.
     */
    public final Object input;
    public final Object input2;
    public final Activity activity;

    public DialogActionListener(Activity activity, Object input, Object input2, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.input2 = input2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object input2 = this.input2;
        Object input = this.input;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                AccountActivity accountActivity = (AccountActivity) activity;
                // which is the tapped list position, so input and input2 must be equal-length
                // arrays in the same order: which 2 yields the third id and its matching label.
                String deviceId = ((String[]) input)[which];
                String deviceLabel = ((String[]) input2)[which];
                DialogBuilder builder = new DialogBuilder(accountActivity);
                builder.title = "Remover este aparelho?";
                builder.message = deviceLabel;
                builder.negativeText = "Cancelar";
                builder.negativeListener = null;
                builder.positiveText = "Remover";
                // The 2 here is DeviceAuthClickListener's own selector and is unrelated to this
                // class's mode.
                builder.positiveListener = new DeviceAuthClickListener(accountActivity, deviceId, 2);
                builder.show();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) activity;
                String newName = ((EditText) input).getText().toString().trim();
                // Trimming first means a name made only of spaces also counts as empty and gets
                // the toast.
                if (newName.isEmpty()) {
                    mainActivity.showToast("Digite um nome para a lista.", true);
                } else {
                    // input2 is the Playlist being acted on, passed with the new trimmed name and
                    // selector 8.
                    mainActivity.ioExecutor.execute(new TaskRunnable((Object) mainActivity, (Playlist) input2, newName, 8));
                }
                return;
            case 2:
                MainActivity importActivity = (MainActivity) activity;
                String listName = ((EditText) input).getText().toString().trim();
                String listUrl = ((EditText) input2).getText().toString().trim();
                // Both the name and the URL must be non-blank after trimming; if either is empty,
                // the toast is shown instead.
                if (!listName.isEmpty() && !listUrl.isEmpty()) {
                    // The status text is set on the UI thread before the download is handed to the
                    // background executor.
                    importActivity.setStatus("Baixando lista…");
                    importActivity.ioExecutor.execute(new PlaylistImportTask(importActivity, listUrl, listName, null, 2));
                    return;
                } else {
                    importActivity.showToast("Informe o nome e o endereço da lista.", true);
                    return;
                }
            default:
                MainActivity categoryActivity = (MainActivity) activity;
                String category = ((String[]) input)[which];
                // The dialog itself is handed to the task, and input2 must be the Channel the
                // chosen category applies to.
                categoryActivity.ioExecutor.execute(new DeferredActionTask(categoryActivity, (Channel) input2, category, dialog, 3));
                return;
        }
    }
}
