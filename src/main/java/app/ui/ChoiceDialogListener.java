/*
 * Dialog click listener that passes one fixed string from a choices array to a callback.
 */
package app.ui;

import android.content.DialogInterface;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final StringCallback callback;
    public final String[] choices;
    public final int index;

    public ChoiceDialogListener(StringCallback callback, String[] choices, int index) {
        this.callback = callback;
        this.choices = choices;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked position in which is not used: the result is always choices[index], chosen
        // when the listener was built.
        this.callback.onResult(this.choices[this.index]);
    }
}
