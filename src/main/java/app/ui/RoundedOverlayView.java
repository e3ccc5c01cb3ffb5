package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.media.MediaUtils;

/**
 * The tour's dimmed backdrop. With {@code hasTarget} set, a rounded hole is left over
 * {@code targetRect} (in this view's coordinates) and outlined in the accent colour.
 */
public final class RoundedOverlayView extends View {
    public final Rect targetRect = new Rect();
    public boolean hasTarget;
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF hole = new RectF();

    public RoundedOverlayView(Context context) {
        super(context);
        dimPaint.setColor(0xC8050A12);
        dimPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0xFF0085FF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(MediaUtils.dpToPx(context, 2f));
        setWillNotDraw(false);
        // Only decoration: screen readers read the tour card, not this layer.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (hasTarget) {
            float radius = MediaUtils.dpToPx(getContext(), 14f);
            hole.set(targetRect);
            // The even-odd fill leaves the inner rounded rectangle clear.
            path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, dimPaint);
            canvas.drawRoundRect(hole, radius, radius, strokePaint);
        } else {
            canvas.drawPath(path, dimPaint);
        }
    }
}
