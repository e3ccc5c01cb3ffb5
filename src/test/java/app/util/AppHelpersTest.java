/*
 * Tests AppHelpers' static helpers: downloadPlaylist against a loopback server, userMessage
 * turning exceptions into Portuguese messages, qrBitmap checked by decoding it with ZXing, and
 * catalogStreamUrl filling URL templates. The download test covers a good response, an HTTP error,
 * a non-http scheme and a port that nothing listens on. Each failure is checked through the
 * message the user would see.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import app.ui.ApiException;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import support.LoopbackHttp;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    @Test
    public void downloadsPlaylistTextAndReportsFailures() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"Notícias\",Canal Ação\nhttp://h/1.ts\n";
        try (LoopbackHttp http = new LoopbackHttp()) {
            http.text("/lista.m3u", m3u)
                    .serve("/gone", 404, "text/plain", "nada".getBytes(StandardCharsets.UTF_8));
            // The body comes back exactly as served.
            assertEquals(m3u, AppHelpers.downloadPlaylist(http.url("/lista.m3u")));
            try {
                AppHelpers.downloadPlaylist(http.url("/gone"));
                fail();
            } catch (IOException e) {
                assertEquals("O servidor da lista respondeu com erro (HTTP 404).", e.getMessage());
                // For this IOException, userMessage returns the exception's own message.
                assertEquals(e.getMessage(), AppHelpers.userMessage(e));
            }
        }
        try {
            // A non-http scheme is refused with an "invalid address" message.
            AppHelpers.downloadPlaylist("ftp://127.0.0.1/lista.m3u");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Endereço da lista inválido"));
        }
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the next connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            AppHelpers.downloadPlaylist("http://127.0.0.1:" + closedPort + "/lista.m3u");
            fail();
        } catch (IOException e) {
            assertEquals(AppHelpers.NO_CONNECTION, AppHelpers.userMessage(e));
        }
    }

    @Test
    public void userMessagesForErrors() {
        // An ApiException's own message is used when it has one; with an empty message the status
        // code goes into a generic text, as in the 500 case.
        assertEquals("E-mail ou senha incorretos.", AppHelpers.userMessage(new ApiException(401, "invalid", "E-mail ou senha incorretos.", new JSONObject())));
        assertEquals("O servidor respondeu com erro (HTTP 500). Tente novamente.", AppHelpers.userMessage(new ApiException(500, "", "", null)));
        assertEquals(AppHelpers.NO_CONNECTION, AppHelpers.userMessage(new UnknownHostException("api.streamhub.example")));
        assertEquals(AppHelpers.TIMEOUT, AppHelpers.userMessage(new SocketTimeoutException("Read timed out")));
        // A plain IOException with this message is treated as no connection, while the next one
        // keeps its own message.
        assertEquals(AppHelpers.NO_CONNECTION, AppHelpers.userMessage(new IOException("unexpected end of stream")));
        assertEquals("O servidor não devolveu o código. Tente gerar outro.", AppHelpers.userMessage(new IOException("O servidor não devolveu o código. Tente gerar outro.")));
        assertEquals("A conta foi alterada.", AppHelpers.userMessage(new CancellationException()));
        assertEquals("Configure ORBIT_API_BASE_URL antes de usar a conta online.",
                AppHelpers.userMessage(new IllegalStateException("Configure ORBIT_API_BASE_URL antes de usar a conta online.")));
        assertEquals(AppHelpers.GENERIC_ERROR, AppHelpers.userMessage(new NullPointerException()));
        // The cause is looked at as well, so an UnknownHostException wrapped in a RuntimeException
        // still maps to NO_CONNECTION.
        assertEquals(AppHelpers.NO_CONNECTION, AppHelpers.userMessage(new RuntimeException(new UnknownHostException())));
    }

    @Test
    public void qrBitmapDecodesBackToTheText() throws Exception {
        String url = "https://planos.example/tv?code=ABCD-1234";
        Bitmap bitmap = AppHelpers.qrBitmap(420, url);
        assertEquals(420, bitmap.getWidth());
        assertEquals(420, bitmap.getHeight());
        int[] pixels = new int[420 * 420];
        bitmap.getPixels(pixels, 0, 420, 0, 0, 420, 420);
        // The corner pixel must be opaque white.
        assertEquals(0xFFFFFFFF, pixels[0]);
        // The ARGB pixels are handed to ZXing, which must decode them back to the exact URL.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(420, 420, pixels)));
        assertEquals(url, new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void streamUrlFromSourceTemplates() throws Exception {
        JSONObject templates = new JSONObject("{\"series\":\"http://h:8080/series/u/p/{i}.{x}\",\"live\":\"http://h/live/{i}.ts\"}");
        // {i} and {x} are filled from the item's i and x fields (991 and mp4); t has no place in
        // the template and is left out.
        assertEquals("http://h:8080/series/u/p/991.mp4", AppHelpers.catalogStreamUrl(new JSONObject("{\"i\":991,\"x\":\"mp4\",\"t\":\"Piloto\"}"), "series", templates));
        // Without an x value the series URL cannot be built, and the result is an empty string.
        assertEquals("", AppHelpers.catalogStreamUrl(new JSONObject("{\"i\":\"991\"}"), "series", templates));
        // There is no movie template, so the result is empty.
        assertEquals("", AppHelpers.catalogStreamUrl(new JSONObject("{\"i\":\"991\",\"x\":\"mkv\"}"), "movie", templates));
        // A u field is returned as given even though no movie template exists.
        assertEquals("https://cdn/e.m3u8", AppHelpers.catalogStreamUrl(new JSONObject("{\"i\":\"1\",\"u\":\"https://cdn/e.m3u8\"}"), "movie", templates));
    }
}
