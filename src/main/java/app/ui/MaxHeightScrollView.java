/*
 * A ScrollView whose height is measured with an AT_MOST spec of maxHeight, so it grows with its
 * content only up to that many pixels; width is measured as the parent asks.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView { public final int maxHeight;
	public MaxHeightScrollView(Context context, int maxHeight) { super(context); this.maxHeight = maxHeight; }
	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)); }
}
