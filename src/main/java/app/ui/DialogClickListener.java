/*
 * Runs a dialog's click callback and then dismisses the dialog. kind 0 treats listener as a
 * DialogBuilder and calls its itemListener with which. Any other kind casts listener to a
 * DialogInterface.OnClickListener. A null callback is skipped but the dialog is still dismissed,
 * and an IllegalArgumentException from dismiss is swallowed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
		public final int kind; public final AppDialog dialog; public final Object listener; public final int which;
		
		public DialogClickListener(AppDialog dialog, Object listener, int which, int kind) { this.kind = kind; this.dialog = dialog; this.listener = listener; this.which = which; }
		
		@Override
		public final void onClick(View view) { 
			switch (kind) { 
				case 0: 
					DialogBuilder builder = (DialogBuilder) listener; DialogInterface.OnClickListener itemListener = builder.itemListener; if (itemListener != null) itemListener.onClick(dialog, which);
					// The dialog's window may already be detached
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { }
					break;
				default: 
					DialogInterface.OnClickListener clickListener = (DialogInterface.OnClickListener) listener; if (clickListener != null) clickListener.onClick(dialog, which);
					try { dialog.dismiss(); } catch (IllegalArgumentException e) { }
					break;
			} 
		} }
