/*
 * Reports a failed playlist import or file read on MainActivity: clears the status line and shows
 * the exception's message as a toast. When the exception has no message, the mode picks one of
 * three fallback texts, each saying the existing lists were left unchanged.
 */
package app.ui;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class ImportErrorTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;

    public ImportErrorTask(MainActivity mainActivity, Exception error, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.error = error;
    }

    public final int mode;

    @Override
    public final void run() {
        Exception error = this.error;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.setStatus("");
                mainActivity.showToast(error.getMessage() == null ? "Falha ao importar a lista. A versão salva foi mantida." : error.getMessage(), true);
                return;
            case 1:
                mainActivity.setStatus("");
                mainActivity.showToast(error.getMessage() == null ? "Falha ao importar a lista. A versão anterior foi preservada." : error.getMessage(), true);
                return;
            // Every mode other than 0 and 1 uses the unreadable-file text.
            default:
                mainActivity.setStatus("");
                mainActivity.showToast(error.getMessage() == null ? "Não foi possível ler o arquivo. Nenhuma lista foi alterada." : error.getMessage(), true);
                return;
        }
    }
}
