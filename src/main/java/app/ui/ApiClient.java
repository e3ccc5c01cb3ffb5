/*
 * Talks to the account server over HTTP, and through a separate constructor also serves as a
 * message panel: a vertical layout holding one status label. In client form, each endpoint method
 * builds a JSON body and goes through request to executeRequest. That method attaches the bearer
 * token from AccountPrefs, parses the JSON reply, syncs the server clock, and turns non-2xx
 * replies into ApiException. On a 401 it refreshes the session under the static lock and repeats
 * the call once. Each field's type depends on the constructor, and methods cast the fields, so
 * calling a method meant for the other form throws ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.MediaUtils;

import br.com.lorvevo.m3uplayer.AccountActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

// Conforme o construtor, os campos guardam a URL base, a sessão e a plataforma,
// ou então o rótulo de mensagens, o layout que o contém e a atividade.
public final class ApiClient {
    /**
     * In client form this is a String with trailing slashes removed; in panel form it is the
     * status TextView.
     */
    public final Object baseUrl;
    /**
     * This is an AccountPrefs from the Context constructor, a String from the three-string
     * constructor, or the vertical LinearLayout in panel form.
     */
    public final Object session;
    public final Object platform;
    /**
     * Static, so every instance shares it: token refreshes from all clients run one at a time.
     * Java monitors are reentrant, so refreshTokenIfChanged can call refreshSession while already
     * holding it.
     */
    public static final Object lock = new Object();

    public ApiClient(Context context) {
        this.session = new AccountPrefs(context, 1);
        this.baseUrl = configuredBaseUrl().replaceAll("/+$", "");
        this.platform = MediaUtils.isTvDevice(context) ? "android_tv" : "android";
    }

    /**
     * The account server's base URL: the ORBIT_API_BASE_URL system property, then the environment
     * variable of that name, else the built-in default. hasValidBaseUrl still judges the result.
     */
    public static String configuredBaseUrl() {
        String value = System.getProperty("ORBIT_API_BASE_URL");
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv("ORBIT_API_BASE_URL");
        }
        return value == null || value.trim().isEmpty() ? "https://api.streamhub.example" : value.trim();
    }

    public ApiClient(String baseUrl, String platform, String session) {
        this.baseUrl = baseUrl;
        this.platform = platform;
        this.session = session;
    }

    public void addRow(View view, int height, int margin) {
        ((LinearLayout) this.session).addView(view, ((AccountActivity) this.platform).screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, height, margin));
    }

    // Anexa o rótulo de mensagens ao layout na primeira chamada.
    public LinearLayout getContainer() {
        // A label with no parent has not been attached yet. The check keeps it from being added
        // twice, which Android rejects for a view that already has a parent.
        View label = (TextView) this.baseUrl;
        ViewParent parent = label.getParent();
        LinearLayout container = (LinearLayout) this.session;
        if (parent == null) {
            container.addView(label, ((AccountActivity) this.platform).screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
        }
        return container;
    }

    // Recusa URLs base de exemplo que ainda não foram configuradas.
    public boolean hasValidBaseUrl() {
        String lower = ((String) this.baseUrl).toLowerCase();
        String[] prefixes = new String[]{"https://", "http://"};
        int count = prefixes.length;

        int index;
        for(index = 0; index < count && !lower.startsWith(prefixes[index]); ++index) {
        }

        // The built-in default passes, because it contains none of the three placeholder markers.
        return (index != prefixes.length && !lower.contains("seu-dominio") && !lower.contains("example.invalid") && !lower.contains("exemplo.com"));
    }

    public JSONObject getTvLoginStatus(String token) throws ApiException, IOException, JSONException {
        // This call is unauthenticated. The token is encoded with plain URLEncoder, so spaces
        // become '+', which is correct in a query string but not in the paths built with
        // urlEncode.
        return this.request("GET", "/api/auth/tv/status?token=" + URLEncoder.encode(token, "UTF-8"), null, false, true);
    }

    public JSONObject getPlaylists() throws ApiException, IOException, JSONException {
        return this.request("GET", "/api/playlists", null, true, true);
    }

    public void savePlaylist(Playlist playlist) throws ApiException, IOException, JSONException {
        // A null source or content is sent as "", so the server always receives a string for these
        // keys.
        JSONObject json = new JSONObject().put("name", playlist.name).put("source_type", playlist.sourceType);
        String source = playlist.source;
        json.put("source", source == null ? "" : source);
        String content = playlist.content;
        JSONObject payload = json.put("content", content != null ? content : "").put("selected", playlist.selected).put("order_index", playlist.orderIndex).put("updated_at", playlist.updatedAt);
        // The id is percent-encoded as a single path segment, so a '/' inside it stays inside the
        // segment.
        this.request("PUT", "/api/playlists/" + urlEncode(playlist.id), payload, true, true);
    }

    public void deletePlaylist(String id) throws ApiException, IOException, JSONException {
        this.request("DELETE", "/api/playlists/" + urlEncode(id), null, true, true);
    }

    public void saveHistory(WatchProgress progress) throws ApiException, IOException, JSONException {
        JSONObject json = new JSONObject();
        String title = progress.title;
        json.put("title", title == null ? "" : title);
        String logo = progress.logo;
        json.put("logo", logo == null ? "" : logo);
        String kind = progress.kind;
        // Null title, logo and kind go out as "". The numeric and boolean fields are sent as they
        // are.
        JSONObject payload = json.put("kind", kind != null ? kind : "").put("position_ms", progress.positionMs).put("duration_ms", progress.durationMs).put("last_played", progress.lastPlayed).put("completed", progress.completed);
        this.request("PUT", "/api/history/" + urlEncode(progress.contentId), payload, true, true);
    }

    public void deleteHistory(String streamUrl) throws ApiException, IOException, JSONException {
        this.request("DELETE", "/api/history/" + urlEncode(streamUrl), null, true, true);
    }

    public void setFavorite(long createdAt, String streamUrl, boolean favorite) throws ApiException, IOException, JSONException {
        // Note the parameter order: createdAt comes first and the streamUrl key second.
        JSONObject payload = new JSONObject().put("favorite", favorite).put("created_at", createdAt);
        this.request("PUT", "/api/favorites/" + urlEncode(streamUrl), payload, true, true);
    }

    /**
     * Passing null clears and hides the label, which is how callers remove an earlier error before
     * starting new work.
     */
    public void showError(String message) {
        TextView label = (TextView) this.baseUrl;
        // The label shows only for a non-empty message.
        label.setTextColor(0xFFFF7A7A);
        label.setText(message == null ? "" : message);
        label.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the same label as showError in a different color, so whichever was called last is what
     * the user sees. An empty message hides the label.
     */
    public void showMessage(String message) {
        TextView label = (TextView) this.baseUrl;
        label.setTextColor(0xFF36A7FF);
        label.setText(message);
        label.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void refreshTokenIfChanged(String oldToken) throws ApiException, IOException, JSONException {
        // If the stored token is non-empty and differs from oldToken, another thread has already
        // refreshed, and the retry can use that token without a second refresh call. For example,
        // a request sent with "A" gets a 401 while another thread has stored "B"; this method
        // returns at once and the retry uses "B".
        synchronized(lock) {
            String token = ((AccountPrefs) this.session).prefs.getString("token", "");
            if (!token.isEmpty() && !token.equals(oldToken)) return;
            this.refreshSession();
        }
    }

    public void refreshSession() throws ApiException, IOException, JSONException {
        synchronized(lock) {
            AccountPrefs accountPrefs = (AccountPrefs) this.session;
            if (accountPrefs.prefs.getString("refresh_token", "").isEmpty()) {
                throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "refresh_missing", "Sua sess\u00e3o expirou.", new JSONObject());
            } else {
                // The user id is captured before the network call, so a switch to another account
                // during the call can be detected afterwards.
                String userId = accountPrefs.getUserId();
                JSONObject refreshBody = (new JSONObject()).put("refresh_token", accountPrefs.prefs.getString("refresh_token", ""));
                // The call is made with authenticated and retry both false, so a failed refresh
                // cannot start another refresh. A non-2xx reply comes back from executeRequest as
                // an ApiException with the server's status.
                JSONObject response = this.request("POST", "/api/auth/refresh", this.addDeviceInfo(refreshBody), false, false);
                // Tokens returned for the earlier account must not be saved over the new account's
                // session.
                if (!userId.equals(accountPrefs.getUserId())) {
                    throw new CancellationException("A conta foi alterada.");
                } else if (response.optString("token").isEmpty()) {
                    // Using status 401 lets executeRequest's retry handler treat a reply without a
                    // token like an expired session and clear it.
                    throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "refresh_invalid", "Sua sess\u00e3o expirou.", response);
                } else {
                    accountPrefs.saveTokens(response.optString("token"), response.optString("token_type", "user"), response.optJSONObject("account"), response.optString("refresh_token"));
                }
            }
        }
    }

    public JSONObject request(String method, String path, JSONObject body, boolean authenticated, boolean retryOnUnauthorized) throws ApiException, IOException, JSONException {
        // Convenience form with a 30 s read timeout, no extra headers and no ETag capture.
        return this.executeRequest(method, path, body, authenticated, retryOnUnauthorized, null, null, 30000);
    }

    /**
     * extraHeaders are applied after the default headers, so they can replace them. outputETag, if
     * given, is a one-element array that receives the ETag header, or null when none is sent. The
     * method returns null on 304, so callers that send conditional headers must handle a null
     * result.
     */
    public JSONObject executeRequest(String method, String path, JSONObject body, boolean authenticated, boolean retryOnUnauthorized,
                                      HashMap extraHeaders, String[] outputETag, int readTimeoutMs) throws ApiException, IOException, JSONException {
        // This is an unchecked exception thrown before any connection is opened. Callers that
        // catch only ApiException or IOException will not catch it.
        if (!this.hasValidBaseUrl()) {
            throw new IllegalStateException("Configure ORBIT_API_BASE_URL antes de usar a conta online.");
        }
        AccountPrefs accountPrefs = (AccountPrefs) this.session;
        // Captured before sending so that a response arriving after the account changed can be
        // rejected.
        String userId = accountPrefs.getUserId();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) this.baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "StreamHub-Android/2.0.0");
            if (extraHeaders != null) {
                for (Map.Entry entry : (Set<Map.Entry>) extraHeaders.entrySet()) {
                    connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            SharedPreferences prefs = accountPrefs.prefs;
            String token;
            if (authenticated) {
                token = prefs.getString("token", "");
            } else {
                token = "";
            }

            // An authenticated call with no stored token still goes out, just without an
            // Authorization header.
            if (authenticated && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (body != null) {
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The small body is buffered, not streamed: on the JVM's HttpURLConnection a
                // streamed request that gets 401 loses the answer's body (no error stream), and
                // with it the server's error code and message. The length is still sent.
                connection.getOutputStream().write(bytes);
            }

            // Reading the response code sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();
            // HttpURLConnection.getDate returns the Date header in milliseconds, or 0 when the
            // header is absent.
            accountPrefs.syncServerClock(connection.getDate());
            // Only authenticated calls are checked, because their result belongs to the account
            // that started them.
            if (authenticated && !userId.equals(accountPrefs.getUserId())) {
                throw new CancellationException("A conta foi alterada.");
            }

            if (outputETag != null) {
                outputETag[0] = connection.getHeaderField("ETag");
            }

            // Returns before reading any body, after the ETag has already been stored.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }

            // For non-2xx replies the body comes from the error stream, which can be null;
            // readStream turns that into "", and "" becomes an empty object.
            String text = readStream(responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            JSONObject response;
            try {
                // An empty object lets the optString defaults below supply the error code and
                // message.
                if (text.isEmpty()) {
                    response = new JSONObject();
                } else {
                    response = new JSONObject(text);
                }
            } catch (Exception e) {
                throw new IOException("O servidor StreamHub respondeu em formato inv\u00e1lido. Verifique a conex\u00e3o e tente novamente.");
            }

            // A server_time value in the body is applied after the Date header, so it is the value
            // that takes effect last.
            if (response.has("server_time")) {
                accountPrefs.syncServerClock(response.optLong("server_time"));
            }

            // Em 401, renova a sessão e repete a requisição uma única vez.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && authenticated && retryOnUnauthorized && !prefs.getString("refresh_token", "").isEmpty()) {
                // At most one retry happens here: the retry passes retryOnUnauthorized as false,
                // so a second 401 goes straight to the error branch.
                try {
                    this.refreshTokenIfChanged(token);
                    return this.executeRequest(method, path, body, true, false, extraHeaders, outputETag, readTimeoutMs);
                } catch (Exception e) {
                    // A switched account ends the work right away, and the refresh error is passed
                    // up unchanged.
                    if (!userId.equals(accountPrefs.getUserId())) {
                        throw e;
                    }

                    if (!(e instanceof ApiException)) {
                        throw e;
                    }

                    int status = ((ApiException) e).statusCode;
                    // Only an authorization rejection from the refresh leads on to the session
                    // checks below. Network or server failures propagate without touching the
                    // session.
                    if (status != HttpURLConnection.HTTP_UNAUTHORIZED && status != HttpURLConnection.HTTP_FORBIDDEN) {
                        throw e;
                    }

                    // A concurrent refresh may have stored a new token even though this thread's
                    // refresh failed, so one more attempt is made with that token.
                    if (!prefs.getString("token", "").equals(token) && !prefs.getString("token", "").isEmpty()) {
                        return this.executeRequest(method, path, body, true, false, extraHeaders, outputETag, readTimeoutMs);
                    }

                    // After the session is cleared, control falls through to the non-2xx branch,
                    // which throws the original 401 as an ApiException.
                    accountPrefs.clearSession();
                }
            }

            if (responseCode < 200 || responseCode >= 300) {
                // The server's "message" wins when present. Otherwise a 402 gets the
                // expired-access text, and any other status gets the generic text.
                String message = response.optString("message", responseCode == 402 ? "Seu acesso expirou." : "N\u00e3o foi poss\u00edvel concluir a solicita\u00e7\u00e3o.");
                // When the body has no "error" key, the code is built from the status; for
                // example, 404 gives "http_404".
                throw new ApiException(responseCode, response.optString("error", "http_" + responseCode), message, response);
            }

            return response;
        } finally {
            // Each recursive retry opens and disconnects its own connection. The outer connection
            // is disconnected only after the inner call returns or throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 8 KiB chunks until end of stream, then decodes everything as UTF-8. A null stream
     * gives "".
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        String text;
        try {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                text = buffer.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Throwable e) {
            // The stream is closed on the failure path too. A close error there is attached as
            // suppressed, so it does not hide the read error.
            try {
                stream.close();
            } catch (Throwable closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        stream.close();
        return text;
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as '+', which a path would read literally, so they become
        // "%20". A literal '+' in the input is already "%2B"; for example, "a b+c" becomes
        // "a%20b%2Bc".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    public JSONObject addDeviceInfo(JSONObject body) throws JSONException {
        // Modifies and returns the same body object. The trim removes the stray space when the
        // manufacturer or model is empty.
        return body.put("device_id", ((AccountPrefs) this.session).prefs.getString("installation_id", ""))
                .put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                .put("platform", (String) this.platform);
    }

    public ApiClient(AccountActivity activity) {
        this.platform = activity;
        this.session = new LinearLayout(activity);
        // The label starts hidden and stays hidden until a message is shown. The text is larger on
        // TV devices.
        this.baseUrl = MediaUtils.createTextView(activity, "", activity.isTv ? 15.0F : 13.0F, 0xFFFF7A7A, Typeface.BOLD);
        ((LinearLayout) this.session).setOrientation(LinearLayout.VERTICAL);
        ((View) this.baseUrl).setVisibility(View.GONE);
        ((TextView) this.baseUrl).setLineSpacing(0.0F, 1.2F);
    }
}
