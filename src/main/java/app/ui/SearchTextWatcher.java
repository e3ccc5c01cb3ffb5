/*
 * Debounces search input on the main thread. For example, typing "abc" quickly runs the search
 * only once, after the last keystroke.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import br.com.lorvevo.m3uplayer.MainActivity;

// Reagenda a busca para 160 ms após a última alteração do texto.
public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        MainActivity owner = activity;
        // Removing before posting keeps at most one pending copy of the search task.
        owner.mainHandler.removeCallbacks(owner.applySearchTask);
        owner.mainHandler.postDelayed(owner.applySearchTask, 160L);
    }
    @Override public void afterTextChanged(Editable s) {}
}
