/*
 * Shows at most one tracked banner at the bottom of a FrameLayout. show first fades out whatever
 * banner the static weak reference still holds. It then builds a rounded panel with a
 * status-colored dot and text, fades it in and stores it as the current banner. A UiTask dismisses
 * it after a delay based on the text's length, and tapping the panel runs the same task.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.dispatch.UiTask;
import app.media.MediaUtils;

/** Transient status banner shown at the bottom of a FrameLayout; tapping it or a timeout removes it. */
public abstract class MessageBanner
{
    public static void show(FrameLayout parent, String text, int type, int bottomMarginPx)
    {
        // A null parent, null text or empty text shows nothing and leaves any current banner in
        // place.
        if (parent == null || text == null || text.length() == 0)
        {
            return;
        }

        Context context = parent.getContext();
        fadeOut(currentBanner.get());
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        // The border keeps the status color's RGB but sets its alpha byte to 0x99, which makes it
        // semi-transparent.
        panel.setBackground(MediaUtils.createRoundedDrawable(context, 0xF2142236, 0x99000000 | (MediaUtils.getStatusColor(type) & 0xffffff), 1, 14));
        panel.setPadding(MediaUtils.dpToPx(context, 14.0f), MediaUtils.dpToPx(context, 11.0f), MediaUtils.dpToPx(context, 16.0f), MediaUtils.dpToPx(context, 11.0f));
        panel.setElevation(MediaUtils.dpToPx(context, 6.0f));
        // A polite live region lets screen readers announce the banner without cutting off current
        // speech. The content description gives them the full text even when the label is
        // ellipsized.
        panel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.setContentDescription(text);

        View dot = new View(context);
        dot.setBackground(MediaUtils.createRoundedDrawable(context, MediaUtils.getStatusColor(type), 0, 0, 5));
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(MediaUtils.dpToPx(context, 9.0f), MediaUtils.dpToPx(context, 9.0f));
        dotParams.rightMargin = MediaUtils.dpToPx(context, 11.0f);
        panel.addView(dot, dotParams);

        TextView label = MediaUtils.createTextView(context, text, 14.0f, 0xFFF2F6FB, Typeface.NORMAL);
        label.setMaxLines(4);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setLineSpacing(0.0f, 1.2f);
        label.setMaxWidth(MediaUtils.dpToPx(context, 420.0f));
        panel.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The bottom margin is never smaller than 20 dp, whatever smaller value the caller passes.
        params.setMargins(MediaUtils.dpToPx(context, 16.0f), 0, MediaUtils.dpToPx(context, 16.0f), Math.max(bottomMarginPx, MediaUtils.dpToPx(context, 20.0f)));
        panel.setAlpha(0.0f);
        parent.addView(panel, params);
        panel.animate().alpha(1.0f).setDuration(160L).start();
        currentBanner = new WeakReference<>(panel);

        // Display time is 3200 ms plus 35 ms per character, capped at 7000 ms. 40 characters give
        // 4600 ms, and from 109 characters on the cap applies.
        long visibleMs = Math.min(7000L, 3200L + text.length() * 35L);
        UiTask dismiss = new UiTask(5, panel);
        panel.setOnClickListener(new DispatchClickListener(0, dismiss));
        panel.postDelayed(dismiss, visibleMs);
    }

    /**
     * A weak reference, so it does not keep a removed banner alive. It starts empty, so the first
     * show passes null to fadeOut.
     */
    public static WeakReference<View> currentBanner = new WeakReference<>(null);

    public static void fadeOut(View banner)
    {
        if (banner == null)
        {
            return;
        }
        // A banner already detached from its parent is skipped, so calling fadeOut again after
        // removal does nothing.
        ViewGroup parent = banner.getParent() instanceof ViewGroup ? (ViewGroup) banner.getParent() : null;
        if (parent == null)
        {
            return;
        }
        banner.animate().alpha(0.0f).setDuration(140L).withEndAction(new ViewAction(banner, 1)).start();
    }
}
