package app.ui;

import android.view.View;

public final class PaddingInsetsListener implements l.h_2 {
    public final int horizontal;
    public final int top;
    public final int bottom;

    public PaddingInsetsListener(int horizontal, int top, int bottom) {
        this.horizontal = horizontal;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public final l.P_2 g(View view, l.P_2 windowInsets) {
        // Pads the view by the fixed amounts plus the insets from f(7). The insets are returned
        // unchanged, so later listeners still receive them.
        g.b_2 insets = windowInsets.a.f(7);
        view.setPadding(this.horizontal + insets.a, this.top + insets.b, this.horizontal + insets.c, this.bottom + insets.d);
        return windowInsets;
    }
}
