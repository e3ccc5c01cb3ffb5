/*
 * Styles views on focus change, with mode choosing the kind of view. Mode 0 treats the target as
 * PlayerActivity and styles its views, and any other mode treats the target as EpisodeAdapter and
 * styles episode rows. Both modes set a rounded background from the activity's roundedBackground
 * with focused or unfocused colors, then animate the view's scale over 90 ms.
 */
package app.ui;

import android.view.View;
import android.view.ViewPropertyAnimator;

import br.com.lorvevo.m3uplayer.PlayerActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

public final class PlayerEpisodeFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public PlayerEpisodeFocusListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, final boolean hasFocus) {
        float unscaled = 1.0F;
        // The stroke width is 1 when the view is unfocused and 2 when it is focused, in both
        // modes.
        int strokeWidth = 1;
        Object target = this.target;
        switch (mode) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) target;
                activity.getClass();
                int strokeColor;
                if (hasFocus) {
                    strokeColor = 0xFF0085FF;
                } else {
                    strokeColor = 0xFF3A4352;
                }

                int fillColor;
                if (hasFocus) {
                    fillColor = 0xFF202838;
                } else {
                    fillColor = 0xFF171C28;
                }

                if (hasFocus) {
                    strokeWidth = 2;
                }

                view.setBackground(activity.roundedBackground(fillColor, strokeColor, strokeWidth, 10));
                ViewPropertyAnimator animator = view.animate();
                // A focused view grows to 1.055 on both axes and returns to 1.0 when it loses
                // focus; both axes always get the same value.
                final float scale;
                if (hasFocus) {
                    scale = 1.055F;
                } else {
                    scale = 1.0F;
                }

                ViewPropertyAnimator scaled = animator.scaleX(scale);
                float scaleY = 1.055F;
                if (!hasFocus) {
                    scaleY = unscaled;
                }

                scaled.scaleY(scaleY).setDuration(90L).start();
                // Only gaining focus calls scheduleHideControls; losing focus leaves that schedule
                // as it was.
                if (hasFocus) {
                    activity.scheduleHideControls();
                }

                return;
            }
            default: {
                EpisodeAdapter adapter = (EpisodeAdapter) target;
                adapter.getClass();
                int fillColor;
                if (hasFocus) {
                    fillColor = 0xFF1D2A3E;
                } else {
                    fillColor = 0xFF141924;
                }

                int strokeColor;
                if (hasFocus) {
                    strokeColor = 0xFFD1FF9C;
                } else {
                    strokeColor = 0xFF262D3B;
                }

                if (hasFocus) {
                    strokeWidth = 2;
                }

                // Episode rows reach the activity through the adapter and use a corner argument of
                // 11 instead of 10. They also use a smaller 1.015 scale, so a focused row grows by
                // 1.5% rather than 5.5%.
                view.setBackground(adapter.activity.roundedBackground(fillColor, strokeColor, strokeWidth, 11));
                ViewPropertyAnimator animator = view.animate();
                final float scale;
                if (hasFocus) {
                    scale = 1.015F;
                } else {
                    scale = 1.0F;
                }

                ViewPropertyAnimator scaled = animator.scaleX(scale);
                float scaleY = 1.015F;
                if (!hasFocus) {
                    scaleY = unscaled;
                }

                scaled.scaleY(scaleY).setDuration(90L).start();
            }
        }
    }
}
