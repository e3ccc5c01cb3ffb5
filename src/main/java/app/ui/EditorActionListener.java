/*
 * Handles keyboard actions in two modes. Mode 0 turns the Done or Go key into a click on the
 * target button. Any other mode treats the target as MainActivity and runs its search when the
 * Search key is pressed.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public EditorActionListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = true;
        KeyEvent.Callback target = this.target;
        switch (mode) {
            case 0: {
                if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO) {
                    // Returning false for any other action leaves it to the default editor
                    // handling.
                    handled = false;
                } else {
                    ((Button) target).performClick();
                }

                return handled;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((InputMethodManager) activity.getSystemService("input_method"))
                            .hideSoftInputFromWindow(activity.searchField.getWindowToken(), 0);
                    activity.applySearchNow();
                    activity.channelList.requestFocus();
                    return true;
                } else {
                    activity.getClass();
                    return false;
                }
            }
        }
    }
}
