/*
 * Holds one row's container and its four text views together with a selection flag, so a row's
 * views travel as one object.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class ItemViews {
    public LinearLayout container;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public TextView badgeView;
    public boolean selected;
}
