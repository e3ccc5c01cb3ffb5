/*
 * Holds one request's image view weakly, plus its loaded and failed callbacks.
 */
package app.ui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class ImageTarget { public final WeakReference view; public final Runnable onLoaded, onFailed;
	public ImageTarget(ImageView target, Runnable loaded, Runnable failed) { view = new WeakReference(target); onLoaded = loaded; onFailed = failed; } }
