/*
 * Focus listener for one list item: on each focus change it reports the item to the activity and
 * animates the view's scale to 1.02 on focus or back to 1.0, over 100 ms.
 */
package app.ui;

import android.view.View;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final ItemViews item;

    public FocusHighlightListener(MainActivity activity, ItemViews item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Called on both focus gain and focus loss.
        this.activity.onItemFocused(this.item);
        view.animate().scaleX(hasFocus ? 1.02f : 1.0f).scaleY(hasFocus ? 1.02f : 1.0f).setDuration(100).start();
    }
}
