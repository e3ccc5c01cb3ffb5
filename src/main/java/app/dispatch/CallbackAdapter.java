package app.dispatch;

import A.F_2;

import app.ui.TourOverlay;

import I0.Y_2;

import android.view.View;

import java.io.IOException;
import java.util.List;

import r.U_2;

/** Serves several callback interfaces; {@code kind} picks the listener event that {@code f} sends. */
public final class CallbackAdapter implements F.z_2, l.h_2, L.n_2, Q.f_2, u.c_2, v.q_2, u.g_2 {

  /**
   * Only f reads kind; every other method casts target regardless of it.
   */
  public final int kind;

  public final Object target;

  public CallbackAdapter(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public long a(long timeUs) {
    Q.t_2 seekMap = (Q.t_2) target;
    // Scales by e over 1,000,000, then passes bounds 0 and j-1. For example, 2,500,000 with e =
    // 48000 gives 120000.
    return u.v_2.j(timeUs * seekMap.e / 1000000L, 0L, seekMap.j - 1L);
  }

  @Override
  public void b(Object methodArgs) {
    n0.a_2 synchronousParams = (n0.a_2) methodArgs;
    I0.D_2 builder = (I0.D_2) this.target;
    builder.a(synchronousParams);
  }

  @Override
  public int c(Object other) {
    F.q_2 codecInfo = (F.q_2) other;
      String mimeType = ((r.p_2)this.target).n;
      // Accepts the format's own MIME type or the alternative from F.A_2.b, and returns 1 only if
      // c(..., false) also passes.
      if (codecInfo.b.equals(mimeType) || codecInfo.b.equals(F.A_2.b((r.p_2) this.target))) {
      if (codecInfo.c((r.p_2)this.target, false)) {
        return 1;
      }
    }

    return 0;
  }

  @Override
  public void d(long positionUs, u.o_2 options) {
    Q.b_2.d(positionUs, options, (Q.H[])((F_2)this.target).i);
  }

  @Override
  public Y_2 e(int groupIndex, U_2 group, int[] trackIndices) {
    I0.D_2 builder = I0.G_2.h();

    // Reads group.a entries, so trackIndices must be at least that long.
    for(int index = 0; index < group.a; ++index) {
      int trackIndex = trackIndices[index];
      L.j_2 selector = (L.j_2)this.target;
      builder.a(new L.g_2(groupIndex, group, index, selector, trackIndex));
    }

    return builder.g();
  }

  @Override
  public void f(Object listener) {
    // Kind 15, 19 and any unlisted kind do nothing.
    switch(this.kind) {
      case 9:
        ((r.L_2)listener).c((r.C_2)this.target);
       return;
      case 10:
        ((r.L_2)listener).k((r.Y_2)this.target);
   return;
      case 11:
        ((r.L_2)listener).r((t.c_2)this.target);
     return;
      case 12:
        ((r.L_2)listener).c(((y.w_2)this.target).a.O);
    return;
      case 13:
        ((r.L_2)listener).s((r.E_2)this.target);
   return;
      case 14:
        ((r.L_2)listener).q((List)this.target);
    return;
      case 16:
        ((z.h_2)listener).n = (r.H)this.target;
       return;
      case 17:
      y.f_2 counters = (y.f_2)this.target;
      ((z.h_2)listener).x += ((y.f_2)this.target).g;
      ((z.h_2)listener).y += counters.e;
    return;
      case 18:
      ((z.h_2)listener).v = ((I.x_2)this.target).a;
      return;
      default:
        return;
    }
  }

  @Override
  public l.P_2 g(View view, l.P_2 insets) {
    TourOverlay overlay = (TourOverlay) this.target;
    // The insets are returned unchanged, so they are not consumed.
    g.b_2 sysbars = insets.a.f(7);
    overlay.topLimit = sysbars.b;
    overlay.bottomLimit = sysbars.d;
    return insets;
  }

  /**
   * Only target is kept; kind 18 makes f read it as I.x_2.
   */
  public CallbackAdapter(z.a_2 event, I.s_2 info, I.x_2 target, IOException error, boolean flag) {
    kind = 18;
    this.target = target;
  }

  public CallbackAdapter(z.a_2 event, Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  public CallbackAdapter(z.a_2 event, Object target, long time) {
    // Kind 19 has no case in f, so f does nothing for this instance.
    kind = 19;
    this.target = target;
  }
}
