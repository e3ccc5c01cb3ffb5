package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int horizontal;
    public final int top;
    public final int bottom;

    public PaddingInsetsListener(int horizontal, int top, int bottom) {
        this.horizontal = horizontal;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Pads the view by the fixed amounts plus the system-bar insets. The insets are returned
        // unchanged, so later listeners still receive them.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(this.horizontal + insets.left, this.top + insets.top, this.horizontal + insets.right, this.bottom + insets.bottom);
        return windowInsets;
    }
}
