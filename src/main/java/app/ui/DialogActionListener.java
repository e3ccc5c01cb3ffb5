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
     * 0 device removal, 1 one name field with input2 a Playlist, 2 name and address fields, any
     * other value a list choice for the Channel in input2.
     */
    public final int mode;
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
                int i = AccountActivity.REQUEST_CODE;
                AccountActivity accountActivity = (AccountActivity) activity;
                // In modes 0 and default, which indexes the arrays in input, and in mode 0 also
                // input2.
                String str = ((String[]) input)[which];
                String str2 = ((String[]) input2)[which];
                DialogBuilder builder = new DialogBuilder(accountActivity);
                builder.title = "Remover este aparelho?";
                builder.message = str2;
                builder.negativeText = "Cancelar";
                builder.negativeListener = null;
                // The confirmation acts on input[which]. input2[which] is only shown as the
                // message.
                DeviceAuthClickListener deviceAuthClickListener = new DeviceAuthClickListener(accountActivity, str, 2);
                builder.positiveText = "Remover";
                builder.positiveListener = deviceAuthClickListener;
                builder.show2();
                return;
            case 1:
                String[] keys = MainActivity.sectionKeys;
                MainActivity mainActivity = (MainActivity) activity;
                String trim = ((EditText) input).getText().toString().trim();
                // A blank name after trimming only shows a toast. Nothing is queued.
                if (trim.isEmpty()) {
                    mainActivity.showToast("Digite um nome para a lista.", true);
                } else {
                    TaskRunnable runnable = new TaskRunnable((Object) mainActivity, (Object) (Playlist) input2, (Object) trim, 8);
                    mainActivity.ioExecutor.execute(runnable);
                }
                return;
            case 2:
                String[] keys5 = MainActivity.sectionKeys;
                MainActivity mainActivity2 = (MainActivity) activity;
                String trim2 = ((EditText) input).getText().toString().trim();
                String trim3 = ((EditText) input2).getText().toString().trim();
                // Both fields must be non-empty after trimming. The status is set before queuing
                // so it shows while the task runs.
                if (!trim2.isEmpty() && !trim3.isEmpty()) {
                    mainActivity2.setStatus("Baixando lista…");
                    // Argument order: input2's text goes first, input's text second.
                    PlaylistImportTask runnable2 = new PlaylistImportTask(mainActivity2, trim3, trim2, null, 2);
                    mainActivity2.ioExecutor.execute(runnable2);
                    return;
                } else {
                    mainActivity2.showToast("Informe o nome e o endereço da lista.", true);
                    return;
                }
            default:
                String[] keys2 = MainActivity.sectionKeys;
                MainActivity mainActivity3 = (MainActivity) activity;
                String str3 = ((String[]) input)[which];
                // The dialog is passed along to the task, which runs on the IO executor.
                DeferredActionTask runnable3 = new DeferredActionTask(mainActivity3, (Channel) input2, str3, dialog, 3);
                mainActivity3.ioExecutor.execute(runnable3);
                return;
        }
    }
}
