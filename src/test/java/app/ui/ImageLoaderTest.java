/*
 * Tests ImageLoader against a LoopbackHttp server that serves PNGs generated in the test. Before
 * each test the loader's static memory cache, disk directory and failure map are emptied, so no
 * test sees another's logos. The load helper wraps ImageLoader.load with counting callbacks and
 * waits until one of them runs, and shown reads the bitmap back out of the view. The first test
 * walks the cache layers in turn: network, then an immediate memory hit, then disk after the
 * memory cache is evicted and the server is closed, then a view rebound to a second URL. The
 * second test checks how long each kind of failure is remembered in failedUntil.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import support.Loop;
import support.LoopbackHttp;

/** Channel logos: fetched over HTTP into an ImageView, kept in memory and on disk, failures backed off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    LoopbackHttp http;

    @Before
    public void freshCaches() throws Exception {
        // ImageLoader's caches are process-wide; each test starts with none.
        ImageLoader.memoryCache = null;
        ImageLoader.diskCacheDir = null;
        // The map is cleared while holding its own monitor, so the clear cannot interleave with
        // other code that synchronizes on the same map.
        synchronized (ImageLoader.failedUntil) {
            ImageLoader.failedUntil.clear();
        }
        http = new LoopbackHttp();
    }

    @After
    public void stop() {
        http.close();
    }

    /**
     * Builds a 48x48 PNG in one solid colour using desktop ImageIO; for example, png(0xE01010)
     * gives every pixel red 0xE0, green 0x10 and blue 0x10, which the first test reads back with
     * getPixel.
     */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The 64x64 layout params give the view a fixed size; the loads below pass 0, 0 for the size
     * arguments.
     */
    static ImageView logoView() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        return view;
    }

    /** Loads and returns {loaded, failed} counts once one of them ran. */
    static int[] load(String url, ImageView view) {
        // AtomicInteger lets the test read the counts safely whichever thread runs the callbacks.
        AtomicInteger loaded = new AtomicInteger(), failed = new AtomicInteger();
        ImageLoader.load(url, view, 0, 0, loaded::incrementAndGet, failed::incrementAndGet);
        // Waits up to 10 seconds, so a load that calls neither callback fails the test here
        // instead of hanging it.
        assertTrue("logo never settled", Loop.until(() -> loaded.get() + failed.get() > 0, 10000));
        return new int[]{loaded.get(), failed.get()};
    }

    static Bitmap shown(ImageView view) {
        // Returns null when nothing has been set; otherwise it assumes the drawable is a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void logoFromLoopbackShowsAndIsKeptInMemoryAndOnDisk() throws Exception {
        // serve returns the server itself, which is why url can be chained straight onto it.
        String url = http.serve("/logos/globo.png", 200, "image/png", png(0xE01010)).url("/logos/globo.png");

        ImageView view = logoView();
        // Index 0 of the result is the loaded count, so exactly one success is expected.
        assertEquals(1, load(url, view)[0]);
        Bitmap bitmap = shown(view);
        assertEquals(48, bitmap.getWidth());
        assertEquals(Color.rgb(0xE0, 0x10, 0x10), bitmap.getPixel(10, 10));

        // On disk under the app's cache, named by the URL's SHA-1.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "streamapp-images");
        // The filter accepts only names of 40 lowercase hex characters, so other files in the
        // directory are ignored and a count of one means one logo was written.
        File[] files = dir.listFiles((d, name) -> name.matches("[0-9a-f]{40}"));
        assertEquals(1, files.length);

        // The memory cache answers at once, before any background work.
        ImageView second = logoView();
        AtomicInteger loaded = new AtomicInteger();
        // There is no wait before the next assertion, so the success callback must already have
        // run by the time load returns.
        ImageLoader.load(url, second, 0, 0, loaded::incrementAndGet, () -> { });
        assertEquals(1, loaded.get());
        // assertSame shows that the cached Bitmap object itself is reused rather than decoded
        // again.
        assertSame(bitmap, shown(second));

        // With the memory cache emptied and the server gone, the disk copy serves.
        ImageLoader.memoryCache.evictAll();
        // With the server closed, a successful load can only come from the disk copy.
        http.close();
        ImageView third = logoView();
        assertEquals(1, load(url, third)[0]);
        assertEquals(Color.rgb(0xE0, 0x10, 0x10), shown(third).getPixel(5, 5));

        // A view rebound to another logo before the first arrives shows only the second.
        http = new LoopbackHttp().serve("/a.png", 200, "image/png", png(0x00FF00)).serve("/b.png", 200, "image/png", png(0x0000FF));
        ImageView rebound = logoView();
        AtomicInteger first = new AtomicInteger();
        // Both callbacks of this first load increment the same counter, so a final value of 0
        // shows the load called neither of them.
        ImageLoader.load(http.url("/a.png"), rebound, 0, 0, first::incrementAndGet, first::incrementAndGet);
        assertEquals(1, load(http.url("/b.png"), rebound)[0]);
        // Gives the superseded request 300 ms to finish in the background before the checks run.
        Loop.run(300);
        assertEquals(0, first.get());
        // Color.BLUE is the 0x0000FF that /b.png was generated with.
        assertEquals(Color.BLUE, shown(rebound).getPixel(1, 1));
    }

    @Test
    public void failedLogoBacksOffByKindOfFailure() throws Exception {
        // Three kinds of failure: not found (404), server busy (503), and a 200 response whose
        // body does not decode as an image.
        http.serve("/missing.png", 404, "text/plain", new byte[0])
                .serve("/busy.png", 503, "text/plain", new byte[0])
                .serve("/junk.png", 200, "image/png", "not an image".getBytes());

        for (String path : new String[]{"/missing.png", "/busy.png", "/junk.png"}) {
            ImageView view = logoView();
            // Index 1 is the failed count, and the null drawable shows that nothing was placed in
            // the view.
            assertEquals(path, 1, load(http.url(path), view)[1]);
            assertNull(view.getDrawable());
        }
        // now is read after all three loads, so each remaining back-off is slightly under its full
        // length, which is why a 30-minute window is checked as more than 29 minutes and at most
        // 30.
        long now = System.currentTimeMillis();
        // failedUntil values are absolute expiry times in milliseconds and come back as Object,
        // hence the cast to Long.
        long missing = (Long) ImageLoader.failedUntil.get(http.url("/missing.png")) - now;
        long busy = (Long) ImageLoader.failedUntil.get(http.url("/busy.png")) - now;
        long junk = (Long) ImageLoader.failedUntil.get(http.url("/junk.png")) - now;
        // Not found or undecodable: 30 minutes; server busy: 2 minutes.
        assertTrue(missing > 29 * 60000L && missing <= 30 * 60000L);
        assertTrue(junk > 29 * 60000L && junk <= 30 * 60000L);
        assertTrue(busy > 60000L && busy <= 2 * 60000L);

        // Within the back-off a new request fails at once, without a fetch.
        AtomicInteger failed = new AtomicInteger();
        // This runs without a wait, so the failure callback must have been called by the time load
        // returns.
        ImageLoader.load(http.url("/missing.png"), logoView(), 0, 0, () -> { }, failed::incrementAndGet);
        assertEquals(1, failed.get());
        // An empty address fails at once too.
        ImageLoader.load("", logoView(), 0, 0, () -> { }, failed::incrementAndGet);
        assertEquals(2, failed.get());
    }
}
