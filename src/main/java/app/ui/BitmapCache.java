/*
 * Keeps decoded bitmaps in a least-recently-used cache whose limit is counted in bytes, not
 * entries.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        String url = (String) key;
        // Each entry weighs its allocated bytes, so maxSize is a byte budget.
        return ((Bitmap) value).getAllocationByteCount();
    }
}
