/*
 * Forces a 16:9 box: onMeasure keeps the width the parent offers and replaces the parent's height
 * constraint with an exact height worked out from that width.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** FrameLayout whose height is always 9/16 of its measured width. */
public final class AspectRatioFrameLayout extends FrameLayout
{
    public AspectRatioFrameLayout(Context context) { super(context); }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 1080 px gives 1080 × 9 / 16 = 607.5, which rounds to 608.
        int height = Math.round(width * 9f / 16f);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
