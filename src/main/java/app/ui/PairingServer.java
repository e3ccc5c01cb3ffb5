/*
 * Runs an HTTP server for a single pairing session. It serves a page from the app's assets, a
 * submit endpoint that checks a six-digit code and an optional secret, and a status endpoint keyed
 * by a receipt. Session fields are read and changed under this object's monitor. state moves from
 * waiting to submitted on an accepted list, and to expired or rejected otherwise; complete moves a
 * processing session to completed. An accepted list is kept in pendingSource, and the code and
 * secret are cleared. Sessions expire after TTL_MS, and a status poll closes them 120 seconds
 * after the last recorded state change.
 */
package app.ui;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor embutido de pareamento. Serve uma página que permite enviar um
 * arquivo .m3u/.m3u8 ou uma URL para a TV.
 */
public final class PairingServer extends NanoHTTPD {

    /**
     * Every submit that reaches the code check uses one attempt, right or wrong.
     */
    public static final int MAX_ATTEMPTS = 5;
    /**
     * Five minutes. expiresAt is fixed from it at construction.
     */
    public static final long TTL_MS = 5 * 60 * 1000L;
    /**
     * 50 MiB plus 128 KiB, that is 52,559,872 bytes. It is checked against both the Content-Length
     * header and the body as read.
     */
    public static final long MAX_BODY_BYTES = 50L * 1024L * 1024L + 128L * 1024L;
    /**
     * One shared generator for the code, the secret and the receipt.
     */
    public static final SecureRandom random = new SecureRandom();

    public final Context appContext;
    public String secret;
    /**
     * Code and secret are both cleared after an accepted submit.
     */
    public String pairingCode;
    /**
     * Returned on an accepted submit. The status endpoint answers only requests that present it as
     * parameter r.
     */
    public final String receipt;
    public final long expiresAt;

    public int attempts;
    public boolean paired;
    public boolean closed;
    /**
     * Values compared here are waiting, submitted, processing, completed, rejected, expired and
     * failed. Status replies carry message only for failed, rejected and expired.
     */
    public String state = "waiting";
    public String message = "";
    public ApiClient pendingSource;
    public int count;
    /**
     * Time of the last state change. It is zero until one happens; once set, a status poll closes
     * the session 120 seconds later.
     */
    public long stateChangedAt;

    public PairingServer(Context context) {
        // Port 0 lets the operating system pick a free port when the server starts.
        super(0);
        appContext = context.getApplicationContext();
        // Uniform in 0 to 999999 and zero-padded to six digits, so 42 becomes 000042.
        pairingCode = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        secret = randomHex();
        receipt = randomHex();
        expiresAt = System.currentTimeMillis() + TTL_MS;
    }

    /**
     * Null on either side is a mismatch. Otherwise the UTF-8 bytes are compared with
     * MessageDigest.isEqual, which does not stop at the first differing byte.
     */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        Charset charset = StandardCharsets.UTF_8;
        return MessageDigest.isEqual(a.getBytes(charset), b.getBytes(charset));
    }

    /** Resposta JSON sem cache. */
    public static Response jsonResponse(Response.Status status, String json) {
        Response response = NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", json);
        response.addHeader("Cache-Control", "no-store");
        response.addHeader("X-Content-Type-Options", "nosniff");
        return response;
    }

    public static String randomHex() {
        // 24 random bytes become 48 lowercase hex characters.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(48);
        for (byte value : bytes) {
            // For hex, Formatter prints a negative byte as its unsigned value, so each byte always
            // yields exactly two digits.
            sb.append(String.format(Locale.ROOT, "%02x", value));
        }
        return sb.toString();
    }

    @Override
    public final Response serve(IHTTPSession session) {
        String path = session.getUri();
        Response response;
        // Serves the asset page with headers that forbid caching, framing and resources from other
        // origins.
        if (session.getMethod() == Method.GET && "/pair".equals(path)) {
            try {
                try (InputStream stream = appContext.getAssets().open("pair.html")) {
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", ApiClient.readStream(stream));
                    response.addHeader("Cache-Control", "no-store");
                    response.addHeader("X-Content-Type-Options", "nosniff");
                    response.addHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; connect-src 'self'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'");
                }
            } catch (Exception e) {
                // Any failure opening or reading the asset gives a 500 JSON reply instead of the
                // page.
                response = jsonResponse(Response.Status.INTERNAL_ERROR, "{\"message\":\"Não foi possível abrir a página de pareamento.\"}");
            }
        } else if (session.getMethod() == Method.POST && "/api/submit".equals(path)) {
            try {
                // Size is checked from Content-Length before parseBody reads anything. A missing
                // header counts as 0 and is rejected; a non-numeric one throws
                // NumberFormatException, which ends in the 500 branch.
                String lengthHeader = session.getHeaders().get("content-length");
                long length = lengthHeader == null ? 0L : Long.parseLong(lengthHeader);
                if (length <= 0 || length > MAX_BODY_BYTES) {
                    return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"A solicitação está vazia ou excede 25 MB.\"}");
                }
                Map<String, String> files = new HashMap<>();
                // For a raw JSON body, NanoHTTPD stores the text under the postData key of this
                // map.
                session.parseBody(files);
                String body = files.get("postData");
                if (body == null || body.getBytes(StandardCharsets.UTF_8).length > MAX_BODY_BYTES) {
                    return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"Não foi possível ler a lista enviada.\"}");
                }
                JSONObject root = new JSONObject(body);
                String submittedCode = root.optString("code", "");
                String submittedSecret = root.optString("secret", "");
                // The expiry check, the attempt count and the state change all happen under one
                // lock, so two concurrent submits cannot both pass the limit or both be accepted.
                synchronized (this) {
                    checkExpiry();
                    if (closed || !state.equals("waiting")) {
                        return jsonResponse(Response.Status.GONE, "{\"message\":\"Esta sessão já foi usada, cancelada ou expirou. Gere outro código na TV.\"}");
                    }
                    if (attempts >= MAX_ATTEMPTS) {
                        state = "expired";
                        message = "Limite de tentativas atingido.";
                        stateChangedAt = System.currentTimeMillis();
                        return jsonResponse(Response.Status.FORBIDDEN, "{\"message\":\"Limite de tentativas atingido. Gere outro código na TV.\"}");
                    }
                    // The attempt is counted before comparing, so correct and incorrect
                    // submissions each use one of the five.
                    attempts += 1;
                    // The code must always match. The secret is compared only when one is sent, so
                    // a request carrying the code alone passes this check.
                    if (!constantTimeEquals(pairingCode, submittedCode) || (!submittedSecret.isEmpty() && !constantTimeEquals(secret, submittedSecret))) {
                        // The fifth miss expires the session at once, so after four misses one
                        // more sets expired and later submits get GONE.
                        if (attempts >= MAX_ATTEMPTS) {
                            state = "expired";
                            message = "Limite de tentativas atingido.";
                            stateChangedAt = System.currentTimeMillis();
                        }
                        return jsonResponse(Response.Status.FORBIDDEN, "{\"message\":\"Código incorreto. Confira o código exibido na TV.\"}");
                    }
                    String name = root.optString("name", "").trim();
                    String type = root.optString("type", "");
                    String value = root.optString("payload", "");
                    String filename = root.optString("fileName", "");
                    // The name is trimmed and limited to 70 characters, and the payload must not
                    // be empty.
                    if (name.isEmpty() || name.length() > 70 || value.isEmpty()) {
                        return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"Informe um nome e uma lista válida.\"}");
                    }
                    if (!type.equals("file") && !type.equals("url")) {
                        return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"Formato de lista incompatível.\"}");
                    }
                    // For files, only the extension of fileName is checked, case-insensitively;
                    // the payload content is not inspected.
                    if (type.equals("file") && !filename.toLowerCase(Locale.ROOT).endsWith(".m3u") && !filename.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
                        return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"Use um arquivo .m3u ou .m3u8.\"}");
                    }
                    if (type.equals("url") && !value.startsWith("https://") && !value.startsWith("http://")) {
                        return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"Use um endereço HTTP ou HTTPS válido.\"}");
                    }
                    // File payloads are capped at 25 MiB, that is 26,214,400 bytes of UTF-8.
                    if (type.equals("file") && value.getBytes(StandardCharsets.UTF_8).length > 25L * 1024L * 1024L) {
                        return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"O arquivo excede o limite de 25 MB.\"}");
                    }
                    // The accepted list is only stored here, in pendingSource, for other code to
                    // read; nothing is imported in this request.
                    pendingSource = new ApiClient(name, type, value);
                    state = "submitted";
                    pairingCode = "";
                    this.secret = "";
                    message = "";
                    // The client gets the receipt to poll /api/status with.
                    return jsonResponse(Response.Status.OK, new JSONObject().put("receipt", receipt).toString());
                }
            } catch (JSONException e) {
                response = jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"A solicitação enviada não é válida.\"}");
            } catch (IOException ignored) {
                return jsonResponse(Response.Status.BAD_REQUEST, "{\"message\":\"A transferência foi interrompida. Tente novamente.\"}");
            } catch (Exception e) {
                return jsonResponse(Response.Status.INTERNAL_ERROR, "{\"message\":\"Falha ao receber a lista. Tente novamente.\"}");
            }
        } else if (session.getMethod() == Method.GET && "/api/status".equals(path)) {
            // Only the first value of each query parameter is kept.
            HashMap<String, String> params = new HashMap<>();
            for (String name : session.getParameters().keySet()) {
                params.put(name, session.getParameters().get(name).get(0));
            }
            // A missing r becomes empty, which the 48-character receipt never equals, so the reply
            // is 404.
            String submittedReceipt = params.get("r") == null ? "" : params.get("r");
            if (!constantTimeEquals(receipt, submittedReceipt)) {
                response = jsonResponse(Response.Status.NOT_FOUND, "{\"message\":\"Sessão não encontrada.\"}");
            } else {
                synchronized (this) {
                    checkExpiry();
                    if (closed) {
                        response = jsonResponse(Response.Status.GONE, "{\"message\":\"A sessão foi encerrada na TV.\"}");
                    } else {
                        JSONObject root = new JSONObject();
                        try {
                            // 120 seconds after the last state change, the session is closed and
                            // the list is dropped. This poll and every later one get GONE.
                            if (stateChangedAt > 0L && System.currentTimeMillis() - stateChangedAt >= 120000L) {
                                closed = true;
                                pendingSource = null;
                                return jsonResponse(Response.Status.GONE, "{\"message\":\"A sessão foi encerrada.\"}");
                            }
                            root.put("state", state);
                            // count is reported only once the state is completed.
                            if (state.equals("completed")) {
                                root.put("count", count);
                            }
                            if (state.equals("failed") || state.equals("rejected") || state.equals("expired")) {
                                root.put("message", message);
                            }
                            response = jsonResponse(Response.Status.OK, root.toString());
                        } catch (org.json.JSONException ignored) {
                            return jsonResponse(Response.Status.INTERNAL_ERROR, "{\"message\":\"Não foi possível consultar a sessão.\"}");
                        }
                    }
                }
            }
        } else {
            response = jsonResponse(Response.Status.NOT_FOUND, "{\"message\":\"Endereço não encontrado.\"}");
        }
        return response;
    }

    @Override
    public final synchronized void stop() {
        closed = true;
        pendingSource = null;
        super.stop();
    }

    /**
     * Ignored unless state is processing. Stores the imported count for status replies and starts
     * the 120-second close timer.
     */
    public final synchronized void complete(int importedCount) {
        if (!state.equals("processing")) return;
        count = importedCount;
        state = "completed";
        message = "";
        pendingSource = null;
        stateChangedAt = System.currentTimeMillis();
    }

    /**
     * Not synchronized itself; serve calls it only inside synchronized blocks. Before paired is
     * set, passing expiresAt expires a waiting or submitted session. Once paired, the session
     * closes two minutes after expiresAt.
     */
    public final void checkExpiry() {
        long now = System.currentTimeMillis();
        if (!paired && now >= expiresAt && (state.equals("waiting") || state.equals("submitted"))) {
            state = "expired";
            message = "A sessão expirou. Gere um novo código na TV.";
            stateChangedAt = now;
            pendingSource = null;
        }
        if (paired && now >= expiresAt + 2 * 60 * 1000L) {
            closed = true;
            pendingSource = null;
        }
    }

    /**
     * Only a submitted session can be rejected; any other state is left as it is. The status
     * endpoint then reports the cancel message.
     */
    public final synchronized void cancel() {
        if (!state.equals("submitted")) return;
        state = "rejected";
        message = "A importação foi cancelada na TV.";
        pendingSource = null;
        stateChangedAt = System.currentTimeMillis();
    }

}
