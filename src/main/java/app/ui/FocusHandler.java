/*
 * Restyles a button when it gains or loses focus by setting its background, border and text color
 * and running a short scale animation. Kind 0 styles buttons on the preview screen. Any other kind
 * styles season buttons on the series screen, where a selected view counts as highlighted and
 * focusing a season button also switches the shown season.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import br.com.lorvevo.m3uplayer.PreviewActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

public final class FocusHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final Activity activity;
    /**
     * Marks the button as the active choice, so it keeps the highlight background and border even
     * without focus.
     */
    public final boolean active;

    public FocusHandler(Activity activity, boolean active, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.active = active;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        int backgroundColor;
        int textColor;
        int borderColor;
        int borderWidth;
        boolean highlighted;
        boolean active = this.active;
        Activity host = this.activity;
        // For both background and border, focus takes priority over the active state, and the
        // active state takes priority over the plain state.
        switch (kind) {
            case 0:
                PreviewActivity preview = (PreviewActivity) host;
                preview.getClass();
                if (focused) {
                    backgroundColor = 0xFFD1FF9C;
                } else if (active) {
                    backgroundColor = 0xFF0085FF;
                } else {
                    backgroundColor = 0xFF171C28;
                }
                if (focused) {
                    borderColor = Color.WHITE;
                } else if (active) {
                    borderColor = 0xFF0085FF;
                } else {
                    borderColor = 0xFF343B4B;
                }
                // A focused button gets a border two units wide; otherwise the border is one unit
                // wide.
                if (focused) {
                    borderWidth = 2;
                } else {
                    borderWidth = 1;
                }
                view.setBackground(preview.createBackground(backgroundColor, borderColor, borderWidth, 11));
                if (focused || active) {
                    textColor = 0xFF11150D;
                } else {
                    textColor = Color.WHITE;
                }
                ((Button) view).setTextColor(textColor);
                // Focus scales the button up by 3.5% over 90 ms, and losing focus animates it back
                // to a scale of 1.0.
                view.animate().scaleX(focused ? 1.035f : 1.0f).scaleY(focused ? 1.035f : 1.0f).setDuration(90L).start();
                return;
            default:
                SeriesActivity series = (SeriesActivity) host;
                series.getClass();
                // On this screen the view's own selected state also counts, so a selected season
                // keeps the highlight background and border.
                highlighted = view.isSelected();
                if (focused) {
                    backgroundColor = 0xFFD1FF9C;
                } else if (active || highlighted) {
                    backgroundColor = 0xFF0085FF;
                } else {
                    backgroundColor = 0xFF171C28;
                }
                if (focused) {
                    borderColor = Color.WHITE;
                } else if (active || highlighted) {
                    borderColor = 0xFF0085FF;
                } else {
                    borderColor = 0xFF343B4B;
                }
                if (focused) {
                    borderWidth = 2;
                } else {
                    borderWidth = 1;
                }
                view.setBackground(series.roundedBackground(backgroundColor, borderColor, borderWidth, 11));
                // The text color ignores the selected state, unlike the background and border: a
                // selected button that is neither focused nor active keeps white text.
                if (focused || active) {
                    textColor = 0xFF11150D;
                } else {
                    textColor = Color.WHITE;
                }
                ((Button) view).setTextColor(textColor);
                view.animate().scaleX(focused ? 1.035f : 1.0f).scaleY(focused ? 1.035f : 1.0f).setDuration(90L).start();
                // Moving focus onto a button whose Integer tag is a different season than
                // selectedSeason selects that season. Focusing the season already selected, or an
                // untagged button, only restyles the button.
                if (focused && (view.getTag() instanceof Integer) && !Integer.valueOf(series.selectedSeason).equals(view.getTag())) {
                    series.selectSeason((Integer) view.getTag(), false);
                    return;
                }
                return;
        }
    }
}
