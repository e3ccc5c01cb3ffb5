/*
 * Runs a real PairingServer on loopback around each test and talks to it with HttpURLConnection.
 * The private helpers build every request: open sets the method and timeouts, submit posts the
 * JSON body the pair page sends, status reads a receipt's state, and read returns the response
 * body from either stream. The tests also read server fields directly (secret, pairingCode, state,
 * attempts, pendingSource), holding the server's monitor while they do.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pairing server's own rules, over real HTTP on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PairingServerTest {

    private PairingServer server;

    @Before
    public void start() throws Exception {
        server = new PairingServer(RuntimeEnvironment.getApplication());
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pairPageIsServedUnderItsStrictPolicy() throws Exception {
        // The page needs both the server's secret (s) and its pairing code (c) in the query
        // string.
        HttpURLConnection c = open("GET", "/pair?s=" + server.secret + "&c=" + server.pairingCode);
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html; charset=utf-8", c.getContentType());
        // The header is compared as one exact string, so any change to a directive or to the order
        // of the directives fails this test.
        assertEquals("default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; "
                + "connect-src 'self'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'",
                c.getHeaderField("Content-Security-Policy"));
        String page = read(c);
        // The form posts what /api/submit reads and polls /api/status; nothing is loaded from outside.
        for (String part : new String[] {"/api/submit", "/api/status?r=", "'code'", "code:", "secret:",
                "name:", "type:", "payload:", "fileName:", "value=\"file\"", "value=\"url\"", "FileReader"}) {
            assertTrue(part, page.contains(part));
        }
        // No attribute may point to an absolute http address, so the page pulls in no outside
        // resources.
        assertTrue(!page.contains("src=\"http") && !page.contains("href=\"http"));
    }

    @Test
    public void contentRulesRefuseBeforeTheSessionIsUsed() throws Exception {
        String code = server.pairingCode;
        // Each of these is refused with 400: a file whose name is lista.txt, a URL with the ftp
        // scheme, and an empty list name.
        assertEquals("400", submit(code, "Lista", "file", "#EXTM3U\n", "lista.txt")[0]);
        assertEquals("400", submit(code, "Lista", "url", "ftp://host/lista.m3u", "")[0]);
        assertEquals("400", submit(code, "", "url", "http://host/lista.m3u", "")[0]);
        HttpURLConnection empty = open("POST", "/api/submit");
        empty.setDoOutput(true);
        // Closing the output stream without writing anything sends a POST with an empty body.
        empty.getOutputStream().close();
        assertEquals(400, empty.getResponseCode());
        // An unknown receipt made of 48 zeros gets 404.
        assertEquals(404, open("GET", "/api/status?r=" + "0".repeat(48)).getResponseCode());
        synchronized (server) {
            assertEquals("waiting", server.state);
            // attempts is 3, one for each refused JSON submission above, yet state stays
            // "waiting", so the session has not been used.
            assertEquals(3, server.attempts);
        }
        // A right submission still goes through; a second one finds the session used.
        String[] ok = submit(code, "Minha lista", "file", "#EXTM3U\n#EXTINF:-1,Canal\nhttp://h/1\n", "lista.M3U8");
        assertEquals("200", ok[0]);
        // 410 shows the session is spent after one successful submission.
        assertEquals("410", submit(code, "Minha lista", "url", "http://h/l.m3u", "")[0]);
        assertEquals("submitted", status(new JSONObject(ok[1]).getString("receipt")).getString("state"));
        synchronized (server) {
            // pendingSource carries the submitted name in baseUrl and the submission type in
            // platform.
            assertEquals("Minha lista", server.pendingSource.baseUrl);
            assertEquals("file", server.pendingSource.platform);
        }
    }

    // ---- HTTP on loopback

    private HttpURLConnection open(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    /**
     * Returns the status code as a string at index 0 and the response body at index 1.
     */
    private String[] submit(String code, String name, String type, String payload, String fileName) throws Exception {
        JSONObject body = new JSONObject().put("code", code).put("secret", server.secret).put("name", name)
                .put("type", type).put("payload", payload).put("fileName", fileName);
        HttpURLConnection c = open("POST", "/api/submit");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String[] {String.valueOf(c.getResponseCode()), read(c)};
    }

    private JSONObject status(String receipt) throws Exception {
        HttpURLConnection c = open("GET", "/api/status?r=" + receipt);
        assertEquals(200, c.getResponseCode());
        return new JSONObject(read(c));
    }

    private static String read(HttpURLConnection c) throws Exception {
        // HttpURLConnection.getInputStream throws for status codes of 400 and above, so the error
        // stream is read for those.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
