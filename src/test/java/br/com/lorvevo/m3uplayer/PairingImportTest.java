/*
 * Tests the pairing flow in which another device posts a list to the TV's PairingServer. The test
 * plays the sender with plain HttpURLConnection calls to /api/submit and /api/status on the
 * server's loopback port, and plays the TV side through the pairing and confirmation dialogs. A
 * submission returns a receipt, and its state read through status goes from submitted to completed
 * or rejected depending on the button pressed in the confirmation dialog. The tests also cover the
 * QR code's content, generating a new code, the limit on wrong codes, and what the sender is told
 * after a cancel.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.ui.PairingServer;
import app.ui.Playlist;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import support.Loop;

/** A list sent from another device to the TV's pairing server, over HTTP on loopback. */
public class PairingImportTest extends MainScreenBase {

    /**
     * Two entries, so the list imported by address is expected to hold 2 items.
     */
    private static final String SHORT_LIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Notícias\",Jornal Local\nhttp://127.0.0.1:9/live/jornal.m3u8\n"
            + "#EXTINF:-1 group-title=\"Esportes\",Futebol Ao Vivo\nhttp://127.0.0.1:9/live/futebol.ts\n";

    @Test
    public void listSentAsFileThenAsAddressIsConfirmedImportedAndShown() throws Exception {
        signIn();
        start();
        PairingServer first = openPairing();
        assertTrue(pairingShows("Código temporário: " + first.pairingCode));
        // Matches any remaining time from 4:50 to 4:59, so the countdown has started just under
        // five minutes.
        assertTrue(Loop.until(() -> pairingShows("Tempo restante: 4:5"), 5_000));
        // The page path carries the session secret and the pairing code as query parameters.
        String link = "/pair?s=" + first.secret + "&c=" + first.pairingCode;
        // Whether a LAN address is shown decides the check: with one, the QR code is decoded;
        // without one, the dialog asks the user to join Wi-Fi.
        if (pairingShows("Endereço local: http://")) {
            // On a network the QR code holds the page's address on the LAN, this server's port included.
            String scanned = scan(((BitmapDrawable) activity.heroImage.getDrawable()).getBitmap());
            // The pattern is dotted digits for the host, then this server's listening port, then
            // the link taken literally through Pattern.quote.
            assertTrue(scanned, scanned.matches("http://[0-9.]+:" + first.getListeningPort() + Pattern.quote(link)));
        } else {
            assertTrue(pairingShows("Conecte a TV à rede Wi-Fi e gere um novo código."));
        }

        // A "file" submission carries the list text itself as payload, together with a file name.
        String receipt = receipt(submit(first, first.pairingCode, "Lista do celular", "file", LIST, "canais.m3u"));
        confirm("Adicionar “Lista do celular” enviado como um arquivo M3U?", "Adicionar");
        assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 7, 15_000));
        JSONObject done = status(first, receipt);
        assertEquals("completed", done.getString("state"));
        assertEquals(7, done.getInt("count"));
        assertTrue(Loop.until(() -> pairingShows("Lista adicionada: 7 itens."), 5_000));
        assertTrue(rows().contains("Canal Notícias"));
        Playlist file = activity.playlistSources.get(0);
        assertEquals("file", file.sourceType);
        // A list sent as a file keeps an empty source string.
        assertEquals("", file.source);

        // "Gerar novo código": a new session replaces the first, which stops serving.
        click(activity.modalDialog.getWindow().getDecorView(), "Gerar novo código");
        // Waits until the activity holds a different server instance and the dialog is showing
        // again.
        assertTrue(Loop.until(() -> activity.pairingServer != first && activity.modalDialog.isShowing(), 10_000));
        PairingServer second = activity.pairingServer;
        assertNotSame(first, second);
        // The replaced server must stop running within 5 s.
        assertTrue(Loop.until(() -> !first.isAlive(), 5_000));

        // Adds a path to the running loopback server, so the TV can fetch the short list by
        // address.
        http.text("/curta.m3u", SHORT_LIST);
        // A "url" submission sends the address as payload with an empty file name, and the TV
        // fetches it itself.
        receipt = receipt(submit(second, second.pairingCode, "Lista por link", "url", http.url("/curta.m3u"), ""));
        confirm("Adicionar “Lista por link” enviado como um endereço de lista?", "Adicionar");
        // receipt is reassigned above, so an effectively final copy is needed inside the lambda.
        String sentReceipt = receipt;
        assertTrue(Loop.until(() -> "completed".equals(state(second, sentReceipt)), 15_000));
        assertTrue(Loop.until(() -> activity.playlistSources.size() == 2, 10_000));
        Playlist url = null;
        // The second list is found by name, since the order of playlistSources is not asserted.
        for (Playlist list : activity.playlistSources) {
            if (list.name.equals("Lista por link")) {
                url = list;
            }
        }
        assertEquals("url", url.sourceType);
        assertEquals(http.url("/curta.m3u"), url.source);
        assertEquals(2, url.itemCount);
        // The fetched entries must also reach allItems, next to the first list's items.
        assertTrue(Loop.until(() -> activity.allItems.stream().anyMatch(c -> c.name.equals("Futebol Ao Vivo")), 10_000));
    }

    @Test
    public void wrongCodeIsRefusedAndTheFifthEndsTheSession() throws Exception {
        signIn();
        start();
        PairingServer server = openPairing();
        // Any code but the real one works: "000000", or "000001" when the real code happens to be
        // "000000".
        String wrong = server.pairingCode.equals("000000") ? "000001" : "000000";
        // Each of the five wrong attempts gets 403 and the wrong-code message.
        for (int i = 1; i <= 5; i++) {
            String[] answer = submit(server, wrong, "Lista", "file", LIST, "canais.m3u");
            assertEquals("403", answer[0]);
            assertTrue(answer[1].contains("Código incorreto. Confira o código exibido na TV."));
        }
        // After the fifth wrong attempt even the real code gets 410, because the session has
        // ended.
        String[] late = submit(server, server.pairingCode, "Lista", "file", LIST, "canais.m3u");
        assertEquals("410", late[0]);
        assertTrue(Loop.until(() -> pairingShows("Sessão expirada ou limite de tentativas atingido. Gere novo código."), 5_000));
        // No confirmation may be showing; the field stays null when none was ever built.
        assertTrue(activity.importConfirmDialog == null || !activity.importConfirmDialog.isShowing());
        assertTrue(activity.playlistSources.isEmpty());
    }

    @Test
    public void rejectedSubmissionIsReportedToTheSender() throws Exception {
        signIn();
        start();
        PairingServer server = openPairing();
        String receipt = receipt(submit(server, server.pairingCode, "Lista estranha", "file", LIST, "estranha.m3u8"));
        // Until the TV answers, the receipt reports "submitted".
        assertEquals("submitted", status(server, receipt).getString("state"));
        confirm("Adicionar “Lista estranha” enviado como um arquivo M3U?", "Cancelar");
        JSONObject rejected = status(server, receipt);
        assertEquals("rejected", rejected.getString("state"));
        assertEquals("A importação foi cancelada na TV.", rejected.getString("message"));
        assertTrue(Loop.until(() -> pairingShows("A solicitação foi cancelada ou não pôde ser importada."), 5_000));
        // Gives any late import time to run, so the empty source list below shows that none
        // happened.
        Loop.run(300);
        assertTrue(activity.playlistSources.isEmpty());
        // A cancel ends only that request; the server keeps accepting submissions.
        assertFalse(server.closed);
    }

    // ---- steps

    /** "＋ Lista" › "Enviar pelo celular": the pairing dialog with its running server. */
    private PairingServer openPairing() {
        click(activity.getWindow().getDecorView(), "＋ Lista");
        click(dialogView(), "Enviar pelo celular (mesma rede Wi-Fi)");
        assertTrue("pairing dialog", Loop.until(() -> activity.pairingServer != null
                && activity.modalDialog != null && activity.modalDialog.isShowing(), 10_000));
        assertTrue(activity.pairingServer.isAlive());
        return activity.pairingServer;
    }

    private static String scan(Bitmap qr) throws Exception {
        // Copies the ARGB pixels row by row, with the stride equal to the width, into an array
        // that feeds the luminance source.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        LuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        // The bitmap is the code itself, unskewed: read it as such (the finder-pattern search misses
        // about one code in two hundred with its one-module quiet zone).
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** A text in the pairing dialog. */
    private boolean pairingShows(String text) {
        // Reads only the pairing dialog, so modalDialog must already exist.
        return texts(activity.modalDialog.getWindow().getDecorView()).contains(text);
    }

    /** The TV's "Confirmar importação" question, answered with the given button. */
    private void confirm(String question, String button) {
        // Waits up to 10 s for the TV to show the confirmation, then checks its wording before
        // clicking the answer.
        assertTrue("confirmation", Loop.until(() -> activity.importConfirmDialog != null
                && activity.importConfirmDialog.isShowing(), 10_000));
        assertTrue(texts(activity.importConfirmDialog.getWindow().getDecorView()).contains(question));
        click(activity.importConfirmDialog.getWindow().getDecorView(), button);
    }

    // ---- the sender's side, over HTTP

    private static String[] submit(PairingServer server, String code, String name, String type, String payload,
            String fileName) throws Exception {
        // The secret always comes from the server, even with a wrong code, so the code alone
        // decides whether the request is accepted.
        JSONObject body = new JSONObject().put("code", code).put("secret", server.secret).put("name", name)
                .put("type", type).put("payload", payload).put("fileName", fileName);
        HttpURLConnection c = open(server, "/api/submit");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Returns the status and the body as strings; read uses the error stream for 400 and
        // above, so the 403 and 410 texts can be checked.
        return new String[] {String.valueOf(c.getResponseCode()), read(c)};
    }

    private static String receipt(String[] answer) throws Exception {
        // The body is used as the assertion message, so a refusal shows the server's text.
        assertEquals(answer[1], "200", answer[0]);
        return new JSONObject(answer[1]).getString("receipt");
    }

    private static JSONObject status(PairingServer server, String receipt) throws Exception {
        HttpURLConnection c = open(server, "/api/status?r=" + receipt);
        // A status request must answer 200; its JSON carries state and, where given, count or
        // message.
        assertEquals(200, c.getResponseCode());
        return new JSONObject(read(c));
    }

    private static String state(PairingServer server, String receipt) {
        // Wraps checked exceptions as AssertionError, so it can be called inside Loop.until's
        // lambda.
        try {
            return status(server, receipt).getString("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static HttpURLConnection open(PairingServer server, String path) throws Exception {
        // Connect and read timeouts of 5 s and 10 s make a stopped server fail the call instead of
        // hanging the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Picks the error stream for 400 and above, as getInputStream throws for those codes.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
