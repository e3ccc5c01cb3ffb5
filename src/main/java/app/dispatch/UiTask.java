package app.dispatch;

import A.L_2;
import A.N_2;
import A.j_2;

import C0.g0_2;

import app.ui.MessageBanner;
import app.ui.StateSync;
import app.ui.TourOverlay;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.PreviewActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/** Runs one of several posted callbacks; {@code kind} picks which one. */
public final class UiTask implements Runnable {

  /**
   * The type of payload depends on kind; each case casts it.
   */
  public final int kind;

  public final Object payload;

  public UiTask(int type, Object context) {
    kind = type;
    payload = context;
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
        MessageBanner.show((LinearLayout)this.payload);
      break;
      case 6:
        ((PlansActivity)payload).finish();
      break;
      case 7:
        PreviewActivity pa = (PreviewActivity) payload;
        if (!pa.isFinishing() && !pa.isDestroyed()) {
          pa.updateDetails();
          StateSync.requestSync(pa.getApplicationContext(), null, false);
        }
      break;
      case 8:
        // The holder at position 0 can be null, so focus is only requested when one exists.
        g0_2 holder = ((SeriesActivity) this.payload).episodeList.E(0);
        if (holder != null) {
          holder.a.requestFocus();
        }
      break;
      case 9:
        ((TourOverlay) this.payload).showStep();
      break;
      case 10:
        ((O.m_2) this.payload).m--;
      break;
      case 11:
        P.l_2 texture = (P.l_2) this.payload;
        final Surface surface = texture.h;
        // Listeners get V(null) only when a surface existed, and before it is released.
        if (surface != null) {
          for (final y.w_2 listener : (CopyOnWriteArrayList<y.w_2>) texture.a) {
            listener.a.V(null);
          }
        }

        final SurfaceTexture surfaceTexture = texture.g;
        if (surfaceTexture != null) {
          surfaceTexture.release();
        }

        if (surface != null) {
          surface.release();
        }

        // Both are cleared, so a later run releases nothing a second time.
        texture.g = null;
        texture.h = null;
      break;
      case 12:
        z.c_2 collector = (z.c_2) this.payload;
        collector.L(collector.G(), 1028, new z.b_2(3));
        collector.f.d();
      break;
      case 13:
        ((z0.e_2) payload).d(false);
      break;
      case 14:
        ((z0.q_2) this.payload).o();
      break;
      case 0:
        L_2 sink = (L_2) this.payload;
        // Below 300000 nothing changes; at or above it, the flag is set and the count restarts at
        // 0.
        if (sink.h0 >= 300000L) {
          ((N_2) sink.r_3.g).V0 = true;
          sink.h0 = 0L;
        }
      break;
      case 1:
        ((j_2) payload).C();
      break;
      case 2:
        F.h_2 callback = (F.h_2) payload;
        synchronized (callback.a) {
          // Once m is set, runs no longer count down. Reaching exactly 0 calls a(). Going below 0
          // means more runs than the count, so an IllegalStateException is stored in n instead.
          if (!callback.m) {
            long remaining = callback.l - 1L;
            callback.l = remaining;
            if (remaining <= 0L) {
              if (remaining < 0L) {
                IllegalStateException error = new IllegalStateException();
                // Reentrant: the lock on callback.a is already held.
                synchronized (callback.a) {
                  callback.n = error;
                }
              } else {
                callback.a();
              }
            }
          }
        }
      break;
      default:
      ((z0.B_2)payload).invalidate();
      }
  }
}
