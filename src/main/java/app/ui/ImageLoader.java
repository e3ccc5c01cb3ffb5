/*
 * Loads logo images into ImageViews through a shared memory cache, a table that merges requests,
 * and a two-thread executor. load() works out a target size and builds a key from the URL and the
 * rounded size. It then answers from memory, fails at once while the URL's failedUntil time has
 * not passed, joins a request already running for that key, or queues an ImageFetchTask. Each
 * view's tag holds its latest ImageTarget, so a waiting request counts only while the view still
 * carries that tag. decodeSampled turns encoded bytes into a downsampled bitmap.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.media.MediaUtils;
import app.util.LruMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ImageLoader {
	/**
	 * The memory cache budget is the smaller of this cap and a share of the heap: 1/20 on
	 * low-memory devices, 1/12 otherwise, never under 1 MB. With a 256 MB heap, 1/12 is about 21
	 * MB, so 16 MB is used.
	 */
	private static final int MEMORY_BUDGET_LOW = 6 * 1024 * 1024, MEMORY_BUDGET_HIGH = 16 * 1024 * 1024;
	private static final long MAX_PIXELS_FACTOR = 16;
	public static final Handler mainHandler = new Handler(Looper.getMainLooper()); public static volatile BitmapCache memoryCache; public static volatile File diskCacheDir;
	/**
	 * Two threads that may exit after 15 idle seconds. LoadQueue puts new tasks at the front, so
	 * the newest request runs first.
	 */
	public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 15, TimeUnit.SECONDS, new LoadQueue());
	/**
	 * Maps a cache key to weak references to every ImageTarget waiting for it; all access is
	 * synchronized on this map.
	 */
	public static int diskWriteCount; public static final HashMap pendingRequests = new HashMap();
	public static final LruMap failedUntil = new LruMap(64, 0.75f, true, 1);

	static { executor.allowCoreThreadTimeOut(true); }

	public static boolean hasPendingLoad(String key) {
		// True while at least one waiting target still has its view, and that view's tag is still
		// that target. LoadQueue uses this to drop queued loads nobody waits for.
		synchronized (pendingRequests) { List list = (List) pendingRequests.get(key); if (list == null) return false; for (WeakReference reference : (List<WeakReference>) list) { ImageTarget holder = (ImageTarget) reference.get(); if (holder != null) { ImageView target = (ImageView) holder.view.get(); if (target != null && target.getTag() == holder) return true; } } return false; }
	}

	/**
	 * Sizes of 0 leave the size to the view's layout or measured size, and both callbacks are
	 * HandlerTask(0).
	 */
	public static void load(String url, ImageView target) { load(url, target, 0, 0, new HandlerTask(0), new HandlerTask(0)); }

	public static void load(String url, ImageView target, int screenWidth, int screenHeight, Runnable loaded, Runnable failed) {
		// Setting a new ImageTarget as the tag makes any earlier request for this view stale
		// before anything else runs.
		target.setImageDrawable(null); ImageTarget receiver = new ImageTarget(target, loaded, failed); target.setTag(receiver);
		if (url == null || url.isEmpty()) { failed.run(); return; }
		Context context = target.getContext();
		BitmapCache cache = memoryCache;
		if (cache == null) { synchronized (ImageLoader.class) { if (memoryCache == null) {
				boolean lowMemory = MediaUtils.isLowMemoryDevice(context);
				// The cache and the disk folder are created once, under a class lock with a second
				// null check so that two threads cannot both build them.
				long runtimeMemory = Runtime.getRuntime().maxMemory(), budget = lowMemory ? Math.min(MEMORY_BUDGET_LOW, runtimeMemory / 20) : Math.min(MEMORY_BUDGET_HIGH, runtimeMemory / 12); memoryCache = new BitmapCache((int) Math.max(1024 * 1024, budget));
				File dir = new File(context.getApplicationContext().getCacheDir(), "streamapp-images"); if (dir.isDirectory() || dir.mkdirs()) diskCacheDir = dir;
			} } }
		boolean lowMemoryDevice = MediaUtils.isLowMemoryDevice(context);
		// Size falls back in order: explicit size, then layout params, then measured size. If only
		// one side is known it is copied to the other, and if neither is known both use the limit
		// of 320 or 640 px.
		int safetyLimit = lowMemoryDevice ? 320 : 640, requestedWidth = Math.max(0, screenWidth), requestedHeight = Math.max(0, screenHeight);
		ViewGroup.LayoutParams layout = target.getLayoutParams(); if (layout != null) { if (requestedWidth <= 0 && layout.width > 0) requestedWidth = layout.width; if (requestedHeight <= 0 && layout.height > 0) requestedHeight = layout.height; }
		if (requestedWidth <= 0) requestedWidth = target.getWidth(); if (requestedHeight <= 0) requestedHeight = target.getHeight();
		if (requestedWidth <= 0 && requestedHeight <= 0) { requestedWidth = requestedHeight = safetyLimit; } else if (requestedWidth <= 0) { requestedWidth = requestedHeight; } else if (requestedHeight <= 0) { requestedHeight = requestedWidth; }
		// Sizes are rounded up to multiples of 32 so nearby sizes share a cache entry
		int boundedWidth = Math.min(requestedWidth, safetyLimit), boundedHeight = Math.min(requestedHeight, safetyLimit), loadWidth = ((boundedWidth + 31) / 32) * 32, loadHeight = ((boundedHeight + 31) / 32) * 32;
		// Example: a 300x376 px poster fits under 640, rounds up to 320x384, and gives the key
		// "url#320x384".
		String cacheKey = url + "#" + loadWidth + "x" + loadHeight;
		Bitmap cached = (Bitmap) memoryCache.get(cacheKey); if (cached != null) { target.setImageBitmap(cached); loaded.run(); return; }
		// A URL whose stored time is still in the future fails at once without a new fetch.
		synchronized (failedUntil) { Long until = (Long) failedUntil.get(url); if (until != null && System.currentTimeMillis() < until) { failed.run(); return; } }
		// A second request for the same key only joins the list and starts no new task.
		synchronized (pendingRequests) { List pending = (List) pendingRequests.get(cacheKey); if (pending != null) { pending.add(new WeakReference(receiver)); return; }
			ArrayList created = new ArrayList(); created.add(new WeakReference(receiver)); pendingRequests.put(cacheKey, created); }
		executor.execute(new ImageFetchTask(url, cacheKey, loadWidth, loadHeight, screenWidth, screenHeight, lowMemoryDevice));
	}

	public static Bitmap decodeSampled(byte[] data, int maxWidth, int maxHeight, boolean opaque, boolean[] outOfMemory) {
		try { BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
			// First, the sample doubles while both sides halved again stay at or above the target.
			// Then it keeps doubling while the pixel count is above 16 times the target area. For
			// 2000x3000 to 320x384: 2 passes, 4 passes, 8 fails since 250 < 320, so 500x750 is
			// decoded.
			int sample = 1; if (bounds.outWidth > 0 && bounds.outHeight > 0 && maxWidth > 0 && maxHeight > 0) { while ((bounds.outWidth / (sample * 2)) >= maxWidth && (bounds.outHeight / (sample * 2)) >= maxHeight) sample *= 2; while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > MAX_PIXELS_FACTOR * maxWidth * maxHeight) sample *= 2; }
			BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inJustDecodeBounds = false;
			// RGB_565 is used only when the caller says the image is opaque and the bounds pass
			// reports JPEG.
			if (opaque && "image/jpeg".equals(bounds.outMimeType)) options.inPreferredConfig = Bitmap.Config.RGB_565;
			// An OutOfMemoryError sets outOfMemory[0] before returning null; any other error
			// returns null without setting it.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (OutOfMemoryError e) { outOfMemory[0] = true; return null; } catch (Throwable e) { return null; }
	}
}
