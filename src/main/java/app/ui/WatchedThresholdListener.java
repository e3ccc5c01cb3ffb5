/*
 * Shows the completion threshold next to a seek bar. Progress is offset by 80, so 0 reads 80% and
 * 20 reads 100%.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

public final class WatchedThresholdListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public WatchedThresholdListener(TextView label) {
        this.label = label;
    }
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText("Marcar conclu\u00eddo ao chegar a " + (progress + 80) + "%");
    }
    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
