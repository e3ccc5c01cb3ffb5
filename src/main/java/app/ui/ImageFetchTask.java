/*
 * Loads one bitmap for a key, first from ImageLoader.memoryCache, then from a disk cache file,
 * then by HTTP download with redirects followed by hand, decoding each candidate with
 * ImageLoader.decodeSampled. A failed load records a backoff deadline in ImageLoader.failedUntil.
 * A successful download is written to disk through a temp file and rename, which now and then
 * triggers a size trim of the cache directory. The result, null included, goes into the memory
 * cache when present and is handed with the key's pending callbacks to ImageLoader.mainHandler.
 * State shared with other tasks lives in ImageLoader's static fields, guarded by locks on
 * failedUntil, pendingRequests and ImageLoader.class.
 */
package app.ui;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public final class ImageFetchTask implements Runnable {
    public final String url;
    public final String key;
    /**
     * width, height and exactSize are passed to every decodeSampled call.
     */
    public final int width;
    public final int height;
    public final int targetDensity;
    public final int screenDensity;
    public final boolean exactSize;

    public ImageFetchTask(String url, String key, int width, int height, int targetDensity, int screenDensity, boolean exactSize) {
        this.url = url;
        this.key = key;
        this.width = width;
        this.height = height;
        this.targetDensity = targetDensity;
        this.screenDensity = screenDensity;
        this.exactSize = exactSize;
    }

    @Override
    public final void run() {
        // When this is false, no cache or network lookup happens and a null bitmap is delivered.
        boolean hadPendingRequest = ImageLoader.hasPendingLoad(key);
        // A memory hit skips disk and network but is still stored again and delivered below.
        Bitmap bitmap = hadPendingRequest ? (Bitmap) ImageLoader.memoryCache.get(key) : null;

        if (hadPendingRequest && bitmap == null) {
            // Disk cache entries are named by the SHA-1 hex digest of the URL.
            File cacheDir = ImageLoader.diskCacheDir;
            File cacheFile;
            if (cacheDir != null) {
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
                    StringBuilder name = new StringBuilder(digest.length * 2);
                    for (byte b : digest) {
                        // Masking after the shift drops the sign extension of negative bytes, so
                        // byte 0xA3 (-93) yields "a" then "3"; the 20-byte digest becomes a
                        // 40-character name.
                        name.append(Character.forDigit(b >> 4 & 0xf, 16));
                        name.append(Character.forDigit(b & 0xf, 16));
                    }
                    cacheFile = new File(cacheDir, name.toString());
                } catch (Exception ignored) {
                    // A null cacheFile turns off both the disk read and the later disk write.
                    cacheFile = null;
                }
            } else {
                cacheFile = null;
            }
            boolean keepCachedCopy = false;

            if (cacheFile != null && cacheFile.isFile()) {
                byte[] encoded = null;
                long cachedLength = cacheFile.length();
                // An empty file, or one over 2 MiB (2097152 bytes), is not decoded and not deleted
                // here, so the code falls through to a download.
                if (cachedLength > 0 && cachedLength <= 2 * 1024 * 1024) {
                    try {
                        encoded = new byte[(int) cachedLength];
                        try (InputStream in = new FileInputStream(cacheFile)) {
                            int filled = 0;
                            // read may return fewer bytes than asked, so it loops; a file that
                            // ends early counts as no entry.
                            while (filled < encoded.length) {
                                int read = in.read(encoded, filled, encoded.length - filled);
                                if (read == -1) {
                                    break;
                                }
                                filled += read;
                            }
                            if (filled != encoded.length) {
                                encoded = null;
                            }
                        }
                    } catch (Exception ignored) {
                        encoded = null;
                    }
                }
                if (encoded != null) {
                    boolean[] retryHint = new boolean[1];
                    bitmap = ImageLoader.decodeSampled(encoded, width, height, exactSize, retryHint);
                    if (bitmap != null) {
                        // Only a hit that decodes refreshes the file's timestamp.
                        cacheFile.setLastModified(System.currentTimeMillis());
                    } else if (retryHint[0]) {
                        // The decoder asked for a later retry: keep the cached file and skip the download.
                        keepCachedCopy = true;
                    } else {
                        // Data that fails to decode without a retry hint is removed, so the next
                        // load downloads again.
                        cacheFile.delete();
                    }
                }
            }

            if (bitmap == null && !keepCachedCopy) {
                String currentUrl = url;
                boolean transientFailure = false;
                byte[] encoded = null;
                int redirectCount;
                // There are at most four requests: only a 3xx with a Location header continues,
                // and every other path breaks, so redirectCount reaches 4 only after four
                // redirects in a row.
                for (redirectCount = 0; redirectCount < 4; redirectCount++) {
                    HttpURLConnection connection = null;
                    try {
                        URL parsedUrl = new URL(currentUrl);
                        // Any other protocol skips to the break below with no body and no
                        // transient flag, which gives the 30-minute backoff.
                        if (parsedUrl.getProtocol().equals("https") || parsedUrl.getProtocol().equals("http")) {
                            connection = (HttpURLConnection) parsedUrl.openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(7000);
                            // Redirects are handled here so their number is capped and relative
                            // targets can be resolved.
                            connection.setInstanceFollowRedirects(false);
                            connection.setRequestProperty("Accept", "image/*");
                            int responseCode = connection.getResponseCode();

                            if (responseCode >= 300 && responseCode < 400) {
                                String location = connection.getHeaderField("Location");
                                if (location == null || location.isEmpty()) {
                                    break;
                                }

                                currentUrl = new URL(parsedUrl, location).toString();
                                continue;
                            }

                            if (responseCode == 429 || responseCode >= 500) {
                                transientFailure = true;
                                break;
                            }

                            // An unknown length is reported as -1 and passes this check; the read
                            // loop then enforces the cap.
                            if (responseCode < 200 || responseCode >= 300 || connection.getContentLength() > 2 * 1024 * 1024) {
                                break;
                            }
                            int expectedBytes = connection.getContentLength();

                            byte[] body = null;
                            try (InputStream in = connection.getInputStream();
                                 ByteArrayOutputStream out = new ByteArrayOutputStream(expectedBytes > 0 ? expectedBytes : 32 * 1024)) {
                                byte[] data = new byte[8192];
                                int total = 0;
                                int read;
                                while ((read = in.read(data)) != -1) {
                                    total += read;
                                    // The total is counted before writing, so a body of exactly 2
                                    // MiB is kept, while one byte more leaves body null.
                                    if (total > 2 * 1024 * 1024) {
                                        break;
                                    }
                                    out.write(data, 0, read);
                                }
                                if (total <= 2 * 1024 * 1024) {
                                    body = out.toByteArray();
                                }
                            }
                            encoded = body;

                            break;
                        }
                    } catch (IOException ignored) {
                        // An I/O error is not retried within this run; it ends the loop at the
                        // break below and gives the short backoff.
                        transientFailure = true;
                    } catch (Exception ignored) {
                        // Non-I/O exceptions end without the transient flag, so they get the long
                        // backoff.
                        break;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    break;
                }
                if (redirectCount == 4) {
                    // Too many redirects.
                    transientFailure = true;
                }
                boolean[] retryHint = new boolean[1];
                if (encoded != null) {
                    bitmap = ImageLoader.decodeSampled(encoded, width, height, exactSize, retryHint);
                }
                if (bitmap == null) {
                    // 2 minutes (120000 ms) for transient errors or a retry hint, otherwise 30
                    // minutes (1800000 ms), keyed by the original url rather than the final
                    // redirect target.
                    long backoffMillis = retryHint[0] || transientFailure ? 2 * 60 * 1000L : 30 * 60 * 1000L;
                    synchronized (ImageLoader.failedUntil) {
                        ImageLoader.failedUntil.put(url, System.currentTimeMillis() + backoffMillis);
                    }
                } else if (cacheFile != null) {
                    File temp = null;
                    try {
                        // The temp file sits in the cache directory, so the rename stays within
                        // one directory and readers never see a half-written entry.
                        temp = File.createTempFile(cacheFile.getName(), ".part", cacheFile.getParentFile());
                        try (FileOutputStream out = new FileOutputStream(temp)) {
                            out.write(encoded);
                        }
                    } catch (Exception ignored) {
                        if (temp != null) {
                            temp.delete();
                        }
                        temp = null;
                    }
                    if (temp != null) {
                        // If the rename fails, the temp file is removed and the cache entry is
                        // left as it was.
                        if (!temp.renameTo(cacheFile)) {
                            temp.delete();
                        } else {
                            // Every 25th write, shrink the disk cache to 36 MiB once it holds more than 48 MiB.
                            boolean trim;
                            synchronized (ImageLoader.class) {
                                // The counter is shared across tasks and guarded by the class
                                // lock; the write that reaches 25 resets it to 0 and alone does
                                // the trim.
                                trim = ++ImageLoader.diskWriteCount >= 25;
                                if (trim) {
                                    ImageLoader.diskWriteCount = 0;
                                }
                            }

                            if (trim) {
                                // The listing also counts .part files that other tasks are still
                                // writing.
                                File[] files = ImageLoader.diskCacheDir == null ? null : ImageLoader.diskCacheDir.listFiles();
                                long totalBytes = 0;
                                if (files != null) {
                                    for (File file : files) {
                                        totalBytes += file.length();
                                    }
                                }

                                // 48 MiB is 50331648 bytes; with a 50 MiB total, files are removed
                                // until 37748736 bytes (36 MiB) or less remain.
                                if (files != null && totalBytes > 48 * 1024 * 1024) {
                                    // Files are deleted in the order SortComparator(1) gives (oldest first) until
                                    // the total falls to 36 MiB or below; a file that fails to
                                    // delete is not subtracted.
                                    Arrays.sort(files, new SortComparator(1));
                                    for (File file : files) {
                                        if (totalBytes <= 36 * 1024 * 1024) {
                                            break;
                                        }
                                        long length = file.length();
                                        if (file.delete()) {
                                            totalBytes -= length;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (bitmap != null) {
            // This runs for memory, disk and network results alike.
            ImageLoader.memoryCache.put(key, bitmap);
        }

        // Delivery happens on every path, even when bitmap is null.
        deliverBitmap(bitmap, hadPendingRequest);
    }

    public final void deliverBitmap(Bitmap bitmap, boolean hadPendingRequest) {
        List<WeakReference<ImageTarget>> callbacks;
        synchronized (ImageLoader.pendingRequests) {
            // Removing the list under the lock hands each key's callbacks to exactly one task; a
            // later delivery for the same key gets null.
            callbacks = (List<WeakReference<ImageTarget>>) ImageLoader.pendingRequests.remove(key);
        }

        // The callbacks list may be null here, and the bitmap is handed over on the main handler
        // rather than on this worker thread.
        ImageLoader.mainHandler.post(new BitmapDisplayTask(this, callbacks, bitmap, hadPendingRequest));
    }

}
