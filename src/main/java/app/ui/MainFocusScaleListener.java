/*
 * Scales a view to focusScale over 120 ms when it gains focus and back to 1 when it loses focus.
 * Outside TV mode it also raises the view's elevation. Buttons whose text does not start with "＋"
 * drop to 0.96 alpha while unfocused.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import br.com.lorvevo.m3uplayer.MainActivity;

public final class MainFocusScaleListener implements View.OnFocusChangeListener {
  public final MainActivity activity;
  public final float focusScale;

  public MainFocusScaleListener(MainActivity activity, float focusScale) {
    this.activity = activity;
    this.focusScale = focusScale;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    v.animate().scaleX(hasFocus ? focusScale : 1.0f).scaleY(hasFocus ? focusScale : 1.0f).setDuration(120L).start();
    // Elevation is set only outside TV mode.
    if(!activity.tvMode) {
      v.setElevation(hasFocus ? activity.dp(8.0f) : 0.0f);
    }
    if(v instanceof Button) {
      Button button = (Button)v;
      if(!button.getText().toString().startsWith("＋")) {
        v.setAlpha(hasFocus ? 1.0f : 0.96f);
      }
    }
  }
}
