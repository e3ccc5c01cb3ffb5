/*
 * Holds the settings of an AppDialog as public fields that callers fill before create. create
 * hands the builder itself to the AppDialog constructor, then applies cancelability and the cancel
 * listener; show is create followed by showing.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Reúne os dados usados para montar um AppDialog. */
public final class DialogBuilder {

    public final Context context;
    public View customView;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence title, message;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemListener;
    /**
     * -1 means no checked item, which turns off the radio marks in AppDialog.
     */
    public int checkedItem = -1;
    public String negativeText, neutralText;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnClickListener neutralListener;
    public boolean cancelable = true;
    public DialogInterface.OnCancelListener cancelListener;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public final AppDialog create() {
        AppDialog dialog = new AppDialog(context, this);
        dialog.setCancelable(cancelable);
        // One flag controls both back-key cancel and touch-outside cancel.
        dialog.setCanceledOnTouchOutside(cancelable);
        if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public final void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        this.items = items;
        // Resets checkedItem, so items set here show as a plain list even if a checked item was
        // set earlier.
        this.checkedItem = -1;
        this.itemListener = listener;
    }

    public final void show() {
        create().show();
    }
}
