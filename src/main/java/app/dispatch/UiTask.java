/*
 * Runs one small UI action chosen by kind on a single payload, which each branch casts to the view
 * or activity it expects.
 */
package app.dispatch;

import app.ui.MessageBanner;
import app.ui.StateSync;
import app.ui.TourOverlay;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.PreviewActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

/** Runs one of several posted callbacks; {@code kind} picks which one. */
public final class UiTask implements Runnable {

  /**
   * Kinds 3 to 9 select a branch; any other value falls to default and casts the payload to a
   * PlayerView.
   */
  public final int kind;

  public final Object payload;

  public UiTask(int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
      switch(kind) {
      case 3:
        ((Button)payload).requestFocus();
      break;
      case 4:
        ((EditText)payload).requestFocus();
      break;
      case 5:
        MessageBanner.fadeOut((LinearLayout)this.payload);
      break;
      case 6:
        ((PlansActivity)payload).finish();
      break;
      case 7:
        PreviewActivity preview = (PreviewActivity) payload;
        // Skips the refresh and the sync request once the activity is finishing or destroyed.
        if (!preview.isFinishing() && !preview.isDestroyed()) {
          preview.updateDetails();
          StateSync.requestSync(preview.getApplicationContext(), null, false);
        }
      break;
      case 8:
        // Position 0 has no holder until the list has laid it out, in which case nothing gets
        // focus.
        RecyclerView.ViewHolder holder = ((SeriesActivity) this.payload).episodeList.findViewHolderForAdapterPosition(0);
        if (holder != null) {
          holder.itemView.requestFocus();
        }
      break;
      case 9:
        ((TourOverlay) this.payload).showStep();
      break;
      default:
      ((PlayerView)payload).invalidate();
      }
  }
}
