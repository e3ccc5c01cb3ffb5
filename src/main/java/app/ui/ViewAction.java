/*
 * Runs one view action: 0 requests focus, 1 removes the view from its parent when that parent is a
 * ViewGroup, and any other value asks the input method manager to show the soft keyboard for the
 * view.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public final class ViewAction implements Runnable { public final int action; public final View target;
	public ViewAction(View target, int action) { this.action = action; this.target = target; }
	@Override public final void run() { switch (action) { case 0: target.requestFocus(); break; case 1: View v = target; if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v); break; default: View t = target; ((InputMethodManager) t.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(t, 0); break; } }
}
