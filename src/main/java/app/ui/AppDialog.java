/*
 * Builds a dialog window in code from the fields of a DialogBuilder. The constructor stacks three
 * parts in one vertical layout: an optional title, a scrolling content area for the message, the
 * custom view and a tappable item list, and a button row. The button row is laid out side by side
 * or stacked, depending on label length and screen width. Whether MediaUtils reports a TV device
 * changes text sizes, padding and heights. The constructor records focusRow and the buttons, and
 * onStart uses them to size the window and move focus. show refuses to display over a finishing or
 * destroyed activity.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.MediaUtils;

/** Dialog customizado que aplica tipografia, raio, cores e foco padronizados do app. */
public final class AppDialog extends Dialog {

    /**
     * Set once from MediaUtils.isTvDevice. It selects larger text, padding, row and button
     * heights, and in onStart it keeps the soft keyboard from being requested as visible.
     */
    public final boolean tv;
    /**
     * Window width in pixels, applied in onStart. It is the screen width minus 32 dp, capped at
     * 560 dp on TV or 440 dp elsewhere.
     */
    public final int dialogWidth;
    /**
     * Root layout given to setContentView. onStart searches it for a text field.
     */
    public final LinearLayout contentLayout;
    /**
     * Row that gets focus when no EditText exists: the checked row, or the first row when none is
     * checked. Stays null when the builder has no items.
     */
    public LinearLayout focusRow;
    /**
     * Each stays null when its label in the builder is null. onStart falls back through them in
     * positive, negative, neutral order.
     */
    public Button positiveButton, negativeButton, neutralButton;

    /** Procura o primeiro EditText dentro da hierarquia de views. */
    public static View findFirstEditText(View v) {
        // Depth-first and pre-order: a view that is itself an EditText wins before its children
        // are searched, and earlier children win over later ones.
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findFirstEditText(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        // Reached for leaf views that are not EditText and for groups with no EditText anywhere
        // below them.
        return null;
    }

    /**
     * All layout is built here from the builder's fields as they are at this moment. Rows keep a
     * reference to the builder through their click listeners.
     */
    public AppDialog(Context context, DialogBuilder builder) {
        super(context);
        // Window features must be requested before setContentView, which runs at the end of this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tv = MediaUtils.isTvDevice(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: on a 1080 px wide screen where 32 dp converts to 96 px and 440 dp to 1320 px,
        // the width is min(984, 1320) = 984 px.
        dialogWidth = Math.min(metrics.widthPixels - MediaUtils.dpToPx(context, 32), MediaUtils.dpToPx(context, tv ? 560 : 440));
        // A custom view allows up to 80% of the screen height for the scrolling content, and other
        // content 62%. On a 2000 px tall screen that is 1600 or 1240 px.
        int maxContentHeight = Math.round(metrics.heightPixels * (builder.customView != null ? 0.8f : 0.62f));
        // Screen width in dp, used below to stack the buttons on screens narrower than 360 dp.
        int screenWidthDp = Math.round(metrics.widthPixels / metrics.density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(MediaUtils.createRoundedDrawable(context, 0xFF111B2A, 0xFF24364B, 1, 18));
        int pad = MediaUtils.dpToPx(context, tv ? 26 : 22);
        // Bottom padding stays 16 dp on every device; only the other three sides grow on TV.
        layout.setPadding(pad, pad, pad, MediaUtils.dpToPx(context, 16));

        // A null or empty title adds no title view and leaves the window title unset.
        if (builder.title != null && builder.title.length() > 0) {
            TextView titleView = MediaUtils.createTextView(context, builder.title, tv ? 21f : 19f, 0xFFF2F6FB, Typeface.BOLD);
            layout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            getWindow().setTitle(builder.title);
        }

        // Collects the message, custom view and items. It is shown, wrapped in a scroll view, only
        // when at least one of them was added.
        LinearLayout contentArea = new LinearLayout(context);
        contentArea.setOrientation(LinearLayout.VERTICAL);

        if (builder.message != null && builder.message.length() > 0) {
            TextView msgView = MediaUtils.createTextView(context, builder.message, tv ? 16f : 14f, 0xFFA1B2C8, Typeface.NORMAL);
            msgView.setLineSpacing(0, 1.3f);
            msgView.setPadding(0, MediaUtils.dpToPx(context, 8), 0, 0);
            contentArea.addView(msgView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (builder.customView != null) {
            // A View can have only one parent, and addView throws if the child is still attached,
            // so a custom view reused from an earlier layout is detached first.
            if (builder.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.customView.getParent()).removeView(builder.customView);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = MediaUtils.dpToPx(context, 14);
            contentArea.addView(builder.customView, lp);
        }
        if (builder.items != null) {
            LinearLayout listView = new LinearLayout(context);
            listView.setOrientation(LinearLayout.VERTICAL);
            listView.setPadding(0, MediaUtils.dpToPx(context, 10), 0, 0);
            for (int i = 0; i < builder.items.length; i++) {
                // checkedItem -1, the default and the value setItems sets, means a plain list
                // without radio marks. Any other value gives every row a mark.
                boolean singleChoice = builder.checkedItem != -1;
                // Example: checkedItem 2 with three items leaves rows 0 and 1 unchecked and checks
                // row 2. A checkedItem outside the range still shows marks but checks no row.
                boolean checked = singleChoice && builder.checkedItem == i;
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setFocusable(true);
                row.setClickable(true);
                row.setMinimumHeight(MediaUtils.dpToPx(context, tv ? 58 : 52));
                row.setPadding(MediaUtils.dpToPx(context, 14), MediaUtils.dpToPx(context, 8), MediaUtils.dpToPx(context, 14), MediaUtils.dpToPx(context, 8));
                // Checked rows pass highlight colours and a stroke width of 1. Unchecked rows pass
                // zeros for those three arguments and share the same focus colour.
                row.setBackground(MediaUtils.createFocusStateDrawable(context, checked ? 0xFF102B48 : 0, checked ? 0xFF0085FF : 0, checked ? 1 : 0, 0xFF142D49, 11));
                if (singleChoice) {
                    TextView mark = MediaUtils.createTextView(context, checked ? "●" : "○", 16f, checked ? 0xFF36A7FF : 0xFF8696AD, Typeface.BOLD);
                    mark.setGravity(Gravity.CENTER);
                    row.addView(mark, new LinearLayout.LayoutParams(MediaUtils.dpToPx(context, 26), LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                TextView label = MediaUtils.createTextView(context, builder.items[i], tv ? 17f : 15f, 0xFFF2F6FB, checked ? Typeface.BOLD : Typeface.NORMAL);
                label.setLineSpacing(0, 1.2f);
                // Zero width with weight 1 lets the label take all the space left after the mark.
                row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Each row gets its own listener carrying its index i. The last argument is 0 here
                // and 1 for buttons in addButton.
                row.setOnClickListener(new DialogClickListener(this, builder, i, 0));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = MediaUtils.dpToPx(context, 4);
                listView.addView(row, rowParams);
                // The first row is kept until a checked row replaces it, so focusRow ends as the
                // checked row or else row 0.
                if (focusRow == null || checked) focusRow = row;
            }
            contentArea.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // With no message, custom view or items, the scroll view is left out and the dialog holds
        // only the title and buttons.
        if (contentArea.getChildCount() > 0) {
            MaxHeightScrollView scrollView = new MaxHeightScrollView(context, maxContentHeight);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setFillViewport(false);
            scrollView.addView(contentArea, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (builder.positiveText != null || builder.negativeText != null || builder.neutralText != null) {
            // Total characters across the present button labels, used as a rough measure of
            // whether they fit on one line.
            int labelCount = (builder.positiveText != null ? builder.positiveText.length() : 0) + (builder.negativeText != null ? builder.negativeText.length() : 0) + (builder.neutralText != null ? builder.neutralText.length() : 0);
            // Stack when the labels exceed 26 characters, the screen is under 360 dp, or a neutral
            // button exists and the labels exceed 18 characters. Example: "OK", "Cancel" and
            // "Later" total 13 characters and stay side by side on a 411 dp screen.
            boolean stack = labelCount > 26 || screenWidthDp < 360 || (builder.neutralText != null && labelCount > 18);
            LinearLayout buttonRow = new LinearLayout(context);
            buttonRow.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            buttonRow.setGravity(stack ? Gravity.CENTER_HORIZONTAL : Gravity.END | Gravity.CENTER_VERTICAL);
            buttonRow.setPadding(0, MediaUtils.dpToPx(context, 16), 0, 0);
            // Stacked buttons run positive, neutral, negative from the top, each full width, with
            // style 0, 1 and 2.
            if (stack) {
                if (builder.positiveText != null) positiveButton = addButton(context, buttonRow, builder.positiveText, 0, DialogInterface.BUTTON_POSITIVE, builder.positiveListener, true);
                if (builder.neutralText != null) neutralButton = addButton(context, buttonRow, builder.neutralText, 1, DialogInterface.BUTTON_NEUTRAL, builder.neutralListener, true);
                if (builder.negativeText != null) negativeButton = addButton(context, buttonRow, builder.negativeText, 2, DialogInterface.BUTTON_NEGATIVE, builder.negativeListener, true);
            } else {
                // Side by side, the order becomes neutral, negative, positive with end gravity, so
                // positive sits last at the end. Neutral and negative share style 2.
                if (builder.neutralText != null) neutralButton = addButton(context, buttonRow, builder.neutralText, 2, DialogInterface.BUTTON_NEUTRAL, builder.neutralListener, false);
                if (builder.negativeText != null) negativeButton = addButton(context, buttonRow, builder.negativeText, 2, DialogInterface.BUTTON_NEGATIVE, builder.negativeListener, false);
                if (builder.positiveText != null) positiveButton = addButton(context, buttonRow, builder.positiveText, 0, DialogInterface.BUTTON_POSITIVE, builder.positiveListener, false);
            }
            layout.addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Assigned only after every child is added. onStart searches this tree for an EditText.
        contentLayout = layout;
        setContentView(layout);
    }

    /**
     * Creates one button through MediaUtils and wires it to a DialogClickListener with the
     * DialogInterface button constant. Appends it to parent and returns it so the constructor can
     * keep it in a field.
     */
    public final Button addButton(Context context, LinearLayout parent, CharSequence text, int style, int which, DialogInterface.OnClickListener listener, boolean fullWidth) {
        Button btn = MediaUtils.createActionButton(context, String.valueOf(text), style);
        btn.setOnClickListener(new DialogClickListener(this, listener, which, 1));
        // Height is 54 dp on TV and 48 dp elsewhere, in both the stacked and the inline layout.
        LinearLayout.LayoutParams lp = fullWidth
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(context, tv ? 54 : 48))
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, MediaUtils.dpToPx(context, tv ? 54 : 48));
        // Stacked buttons are separated by an 8 dp top margin. Inline ones get an 8 dp left margin
        // and a minimum width of 96 dp.
        if (fullWidth) {
            lp.topMargin = MediaUtils.dpToPx(context, 8);
        } else {
            lp.leftMargin = MediaUtils.dpToPx(context, 8);
            btn.setMinWidth(MediaUtils.dpToPx(context, 96));
        }
        parent.addView(btn, lp);
        return btn;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = getWindow();
        // Without a window nothing below is applied.
        if (window == null) return;
        // A transparent window background leaves only the rounded drawable of contentLayout
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.72f);
        // Resize mode lets the window shrink while the keyboard is open. It is replaced just below
        // when a text field exists on a non-TV device.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View toFocus = findFirstEditText(contentLayout);
        // Off TV, a text field also asks for the keyboard to be visible. On TV only the resize
        // mode is set.
        if (toFocus != null && !tv) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Without a text field, focus falls back to focusRow, then the positive, negative and
        // neutral buttons. With none of these, nothing is focused.
        if (toFocus == null) toFocus = focusRow != null ? focusRow : (positiveButton != null ? positiveButton : (negativeButton != null ? negativeButton : neutralButton));
        if (toFocus != null) {
            // Posted to the view's message queue rather than run now, so it runs after onStart
            // returns.
            toFocus.post(new ViewAction(toFocus, 0));
        }
    }

    @Override
    public final void show() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity or a non-wrapper context is reached, for
        // example a themed wrapper around an activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A context that is not an Activity counts as valid. An Activity counts only while it is
        // neither finishing nor destroyed.
        boolean valid = !(context instanceof Activity) || !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
        if (!valid) return;
        try {
            // If the window token is stale, the exception is swallowed and show returns without
            // displaying anything.
            super.show();
        } catch (WindowManager.BadTokenException ignored) {
            // A janela da Activity já não é válida.
        }
    }

}
