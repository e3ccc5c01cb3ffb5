/*
 * Delivers the result of one image fetch to every view that was waiting on it. run walks the
 * waiter list of weak references and skips targets or views that were collected or rebound. For
 * each live target it shows the bitmap and calls onLoaded, or calls onFailed when a successful
 * fetch gave no bitmap. When the fetch failed, it starts a new load through ImageLoader with the
 * fetch's url and densities.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public final class BitmapDisplayTask implements Runnable {
    public final ImageFetchTask loader;
    public final List waiters;
    public final Bitmap bitmap;
    public final boolean success;

    public BitmapDisplayTask(ImageFetchTask loader, List waiters, Bitmap bitmap, boolean success) {
        this.loader = loader;
        this.waiters = waiters;
        this.bitmap = bitmap;
        this.success = success;
    }

    @Override
    public final void run() {
        ImageFetchTask task = this.loader;
        List list = this.waiters;
        // getClass throws NullPointerException here if loader is null, before any view is touched.
        task.getClass();
        // A null list means nobody waits and nothing is done.
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ImageTarget target = (ImageTarget) ((WeakReference) it.next()).get();
                ImageView imageView = target == null ? null : (ImageView) target.view.get();
                // views that were rebound to another target are skipped
                if (imageView != null && imageView.getTag() == target) {
                    if (!this.success) {
                        // Each surviving target is queued again with its own callbacks, not the
                        // failed fetch's.
                        ImageLoader.load(task.url, imageView, task.targetDensity, task.screenDensity, target.onLoaded, target.onFailed);
                    } else {
                        Bitmap bitmap = this.bitmap;
                        if (bitmap == null) {
                            target.onFailed.run();
                        } else {
                            imageView.setImageBitmap(bitmap);
                            target.onLoaded.run();
                        }
                    }
                }
            }
        }
    }
}
