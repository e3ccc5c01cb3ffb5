/*
 * Static helpers shared by the account, playlist and catalogue code: a playlist download that
 * follows redirects by hand, the mapping of any Throwable to a pt-BR message, a QR bitmap, stream
 * URLs filled in from templates, and the server catalogue sync. The sync is the largest part. It
 * reads the stored ETag from catalog_meta, fetches the catalogue, upserts catalog_sources and
 * per-source playlists, saves only the categories whose "hash|position" changed, removes sources
 * and categories the answer no longer lists, and finally stores the new ETag. The caller's guard
 * runs before the fetch, after it and before each group of writes, so that a failing guard stops
 * the sync before anything more is written.
 */
package app.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.media.MediaUtils;
import app.ui.ApiClient;
import app.ui.ApiException;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.Playlist;
import app.ui.CatalogCategory;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Static app helpers: playlist download, the user-facing error message, the QR bitmap, the
 * catalogue stream URL from templates and the server catalogue sync. Callers that read a stream
 * as text use ApiClient.readStream.
 */
public final class AppHelpers {
    /**
     * Applied to every hop of downloadPlaylist. A read stalled for 60 s ends in
     * SocketTimeoutException, which userMessage turns into TIMEOUT.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 60000;
    /**
     * redirects counts from 0, so five redirects are followed and a sixth 3xx answer is refused.
     */
    public static final int MAX_REDIRECTS = 5;
    public static final String USER_AGENT = "StreamHub/2.0 (Linux; Android)";
    public static final String GENERIC_ERROR = "Não foi possível concluir a operação. Tente novamente.";
    public static final String NO_CONNECTION = "Sem conexão com o servidor. Verifique a internet e tente novamente.";
    public static final String TIMEOUT = "O servidor demorou para responder. Verifique a internet e tente novamente.";
    /**
     * Matches {name} made of letters, digits and underscore; group 1 is the item field to read,
     * e.g. "{i}" gives "i".
     */
    public static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    private AppHelpers() {
    }

    /**
     * Downloads a playlist URL (http/https, redirects followed, also across the two schemes) and
     * returns its body as UTF-8 text. Throws IOException with a pt-BR message for a non-2xx answer.
     */
    public static String downloadPlaylist(String url) throws IOException {
        // A null address is treated as empty text.
        String current = url == null ? "" : url.trim();
        for (int redirects = 0; ; redirects++) {
            // Checked on every hop, so each redirect target must pass the same http/https test as
            // the first address.
            if (!MediaUtils.isHttpUrl(current)) {
                throw new IOException("Endereço da lista inválido. Use um link http:// ou https://.");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Redirects are followed here rather than by HttpURLConnection, which does not
                // follow a switch between http and https on its own; this also lets MAX_REDIRECTS
                // count the hops.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "*/*");
                int code = connection.getResponseCode();
                // 304 is excluded, so it falls through to the non-2xx error below instead of
                // looking for a Location.
                if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects >= MAX_REDIRECTS) {
                        throw new IOException("A lista redirecionou demais ou sem destino (HTTP " + code + ").");
                    }
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("O servidor da lista respondeu com erro (HTTP " + code + ").");
                }
                return ApiClient.readStream(connection.getInputStream());
            } finally {
                // Runs for every hop, whether it ends in return, continue or a throw; the body has
                // been read in full before the return completes.
                connection.disconnect();
            }
        }
    }

    /** The pt-BR message shown to the user for an error. */
    public static String userMessage(Throwable error) {
        if (error == null) {
            return GENERIC_ERROR;
        }
        // The server's own message wins; without one, status 503 gives "O servidor respondeu com
        // erro (HTTP 503). Tente novamente." and a status of 0 or less the generic text.
        if (error instanceof ApiException) {
            String message = error.getMessage();
            if (message != null && !message.trim().isEmpty()) {
                return message.trim();
            }
            int status = ((ApiException) error).statusCode;
            return status > 0 ? "O servidor respondeu com erro (HTTP " + status + "). Tente novamente." : GENERIC_ERROR;
        }
        if (error instanceof CancellationException) {
            return "A conta foi alterada.";
        }
        // Must come before the connection group: SocketTimeoutException is an
        // InterruptedIOException, so checked after it the user would see NO_CONNECTION instead of
        // TIMEOUT.
        if (error instanceof SocketTimeoutException) {
            return TIMEOUT;
        }
        if (error instanceof UnknownHostException || error instanceof ConnectException
                || error instanceof NoRouteToHostException || error instanceof SocketException
                || error instanceof SSLException || error instanceof InterruptedIOException) {
            return NO_CONNECTION;
        }
        if (error instanceof IOException) {
            // The app's own IOExceptions carry a finished pt-BR sentence; library ones do not.
            String message = error.getMessage();
            return isSentence(message) ? message.trim() : NO_CONNECTION;
        }
        // The message is shown as written, e.g. DigestHolder's "SHA-256 indisponível.".
        if (error instanceof IllegalStateException) {
            String message = error.getMessage();
            return message != null && !message.trim().isEmpty() ? message.trim() : GENERIC_ERROR;
        }
        // Other types are unwrapped recursively, e.g. a RuntimeException caused by
        // UnknownHostException gives NO_CONNECTION; the identity check stops a throwable that
        // names itself as cause.
        Throwable cause = error.getCause();
        if (cause != null && cause != error) {
            return userMessage(cause);
        }
        return GENERIC_ERROR;
    }

    private static boolean isSentence(String message) {
        if (message == null) return false;
        String trimmed = message.trim();
        return trimmed.length() > 3 && trimmed.indexOf(' ') > 0 && Character.isUpperCase(trimmed.charAt(0))
                && (trimmed.endsWith(".") || trimmed.endsWith("!") || trimmed.endsWith("?"));
    }

    /** A size x size QR code of the text, black on white, with a one-module margin. */
    public static Bitmap qrBitmap(int size, String text) {
        // MARGIN 1 keeps a one-module quiet zone; the UTF-8 character set lets accented text be
        // encoded.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = MediaUtils.encodeQrCode(text, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Row-major opaque pixels: black for a set module, white otherwise; setPixels then
                // copies them with a stride of width.
                pixels[row + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The stream URL of a compact catalogue item of a kind ("live", "movie", "series"), from its
     * source's templates (catalog_sources.templates_json): templates.kind is a string such as
     * "http://host/series/{i}.{x}"; each {field} is replaced by the item's field (numbers as
     * written). An item's own absolute "u" URL wins. "" when there is no template or a
     * placeholder's field is missing or empty.
     */
    public static String catalogStreamUrl(JSONObject item, String kind, JSONObject templates) {
        if (item == null) {
            return "";
        }
        // An absolute URL on the item skips the template entirely.
        String direct = item.optString("u", "").trim();
        if (MediaUtils.isHttpUrl(direct)) {
            return direct;
        }
        String template = templates == null || kind == null ? "" : templates.optString(kind, "").trim();
        if (template.isEmpty()) {
            return "";
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Object value = item.opt(matcher.group(1));
            // A missing field, JSON null or blank text abandons the whole URL rather than leaving
            // a gap in it.
            String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
            if (text.isEmpty()) {
                return "";
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Server catalogue sync: GET /api/catalog (conditional on the stored ETag; 304 = unchanged)
     * answers {"sources":[{"id","name","templates":{kind:url template},"categories":[{"id",
     * "name","kind","hash","position","items":[compact items]}]}]}. Each source's templates go to
     * catalog_sources, its items to the playlist "catalog:<id>" through saveCategories, category
     * by category, only where hash or position changed; categories and sources that are gone are
     * removed. Series items get "lorvevo-series:<source>|<id>" URLs (opened by SeriesActivity),
     * the others the URL of catalogStreamUrl(item, kind, templates). The guard (account check) runs after every
     * network step and before every write; ApiException carries 401/402/404 to StateSync.
     */
    public static void syncCatalog(ApiClient api, CatalogDatabase db, Runnable guard)
            throws ApiException, IOException, JSONException {
        // Runs before anything is read, so nothing is fetched for a session that has already
        // changed.
        guard.run();
        // "" when no ETag has been stored yet, which leaves the request unconditional.
        String storedTag = catalogMeta(db, "catalog_etag");
        HashMap<String, String> headers = new HashMap<>();
        // A conditional request only while every stored source still has its list (the user may
        // have deleted one), so a 304 never leaves a catalogue out.
        Cursor missing = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM catalog_sources s WHERE NOT EXISTS (SELECT 1 FROM playlists p WHERE p.id='catalog:'||s.source_id)", null);
        try {
            if (missing.moveToFirst() && missing.getInt(0) > 0) {
                storedTag = "";
            }
        } finally {
            missing.close();
        }
        if (!storedTag.isEmpty()) {
            headers.put("If-None-Match", storedTag);
        }
        String[] etag = new String[1];
        JSONObject response = api.executeRequest("GET", "/api/catalog", null, true, true, headers, etag, 90000);
        guard.run();
        // A null answer ends the sync with nothing written, so the stored data and the old ETag
        // stay as they are.
        if (response == null) {
            return;
        }
        JSONArray sources = response.optJSONArray("sources");
        if (sources == null) {
            // Not a catalogue answer: keep what is stored.
            return;
        }
        // Keys are "source\ncategory", values "hash|position", which is the form compared below.
        HashMap<String, String> known = db.getCategoryHashes();
        HashSet<String> seenSources = new HashSet<>();
        for (int sourceIndex = 0; sourceIndex < sources.length(); sourceIndex++) {
            JSONObject source = sources.optJSONObject(sourceIndex);
            String sourceId = source == null ? "" : source.optString("id", "").trim();
            // A repeated source id in the same answer is skipped, so only its first entry is
            // stored.
            if (sourceId.isEmpty() || !seenSources.add(sourceId)) {
                continue;
            }
            JSONObject templates = source.optJSONObject("templates");
            if (templates == null) {
                templates = new JSONObject();
            }
            String playlistId = "catalog:" + sourceId;
            guard.run();
            ContentValues values = new ContentValues();
            values.put("source_id", sourceId);
            // The hex of String.hashCode of the templates' JSON text, e.g. a hash of 255 is stored
            // as "ff".
            values.put("templates_hash", Integer.toHexString(templates.toString().hashCode()));
            values.put("templates_json", templates.toString());
            db.getWritableDatabase().insertWithOnConflict("catalog_sources", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // A newly created list forces every category below to be saved, whatever hashes are
            // already known.
            boolean fresh = db.getPlaylistSummary(playlistId) == null;
            if (fresh) {
                // The catalogue's items need their playlist row (foreign key); managed, so it is
                // never pushed back to the server as a user's list.
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.name = source.optString("name", "Catálogo");
                playlist.sourceType = "catalog";
                playlist.source = "";
                playlist.content = "";
                playlist.selected = true;
                // Keeps the catalogue lists in server order: source 0 at 1000000, source 1 at
                // 1000001.
                playlist.orderIndex = 1000000 + sourceIndex;
                playlist.updatedAt = System.currentTimeMillis();
                playlist.managed = true;
                db.replacePlaylistItems(playlist, new ArrayList<>(), false);
            }
            ArrayList<CatalogCategory> changed = new ArrayList<>();
            ArrayList<String> cleared = new ArrayList<>();
            HashSet<String> seenCategories = new HashSet<>();
            JSONArray categories = source.optJSONArray("categories");
            for (int categoryIndex = 0; categories != null && categoryIndex < categories.length(); categoryIndex++) {
                JSONObject category = categories.optJSONObject(categoryIndex);
                String categoryId = category == null ? "" : category.optString("id", "").trim();
                if (categoryId.isEmpty() || !seenCategories.add(categoryId)) {
                    continue;
                }
                JSONArray items = category.optJSONArray("items");
                String hash = category.optString("hash", "");
                // Without a server hash, the items' JSON text is hashed instead, so a change to
                // the items still counts as a change.
                if (hash.isEmpty()) {
                    hash = Integer.toHexString(String.valueOf(items).hashCode());
                }
                // Defaults to the category's index in the answer.
                int position = category.optInt("position", categoryIndex);
                // Skipped only when both match, e.g. a stored "a1b2|3" and hash a1b2 at position
                // 3.
                if (!fresh && (hash + "|" + position).equals(known.get(sourceId + "\n" + categoryId))) {
                    continue;
                }
                CatalogCategory data = new CatalogCategory();
                data.categoryId = categoryId;
                data.hash = hash;
                data.position = position;
                data.items = catalogItems(sourceId, playlistId, category, items, templates, position);
                changed.add(data);
            }
            for (String key : known.keySet()) {
                // The prefix includes the newline, so the keys of source "ab" never count as
                // categories of source "a".
                if (key.startsWith(sourceId + "\n")
                        && !seenCategories.contains(key.substring(sourceId.length() + 1))) {
                    cleared.add(key.substring(sourceId.length() + 1));
                }
            }
            guard.run();
            // The changed and cleared categories of one source are saved in one call, after the
            // guard.
            db.saveCategories(sourceId, changed, cleared);
        }
        // Sources that the server no longer lists leave with their items.
        HashSet<String> storedSources = new HashSet<>();
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT source_id FROM catalog_sources", null);
        try {
            while (cursor.moveToNext()) {
                storedSources.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // Sources written above are in seenSources; an answer with an empty sources array
        // therefore removes every stored catalogue.
        for (String sourceId : storedSources) {
            if (!seenSources.contains(sourceId)) {
                guard.run();
                db.deletePlaylist("catalog:" + sourceId, false);
                String[] args = {sourceId};
                db.getWritableDatabase().delete("catalog_categories", "source_id=?", args);
                db.getWritableDatabase().delete("catalog_sources", "source_id=?", args);
            }
        }
        // Stored only after every write has succeeded; a guard or write failure earlier leaves the
        // previous tag in place.
        if (etag[0] != null && !etag[0].isEmpty()) {
            guard.run();
            ContentValues meta = new ContentValues();
            meta.put("key", "catalog_etag");
            meta.put("value", etag[0]);
            db.getWritableDatabase().insertWithOnConflict("catalog_meta", null, meta,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The catalogue items of one category as Channels of the playlist "catalog:<source>". */
    static ArrayList<Channel> catalogItems(String sourceId, String playlistId,
            JSONObject category, JSONArray items, JSONObject templates, int position) {
        // Compact item fields: i id, k kind (defaults to the category's kind), t title, l logo, d
        // duration in seconds. Items without an id or without a URL are dropped.
        ArrayList<Channel> result = new ArrayList<>();
        String categoryKind = category.optString("kind", "movie");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = item == null ? "" : item.optString("i", "").trim();
            if (id.isEmpty()) {
                continue;
            }
            String kind = item.optString("k", categoryKind);
            // Source "s1" and id "42" give "lorvevo-series:s1|42".
            String url = "series".equals(kind) ? "lorvevo-series:" + sourceId + "|" + id : catalogStreamUrl(item, kind, templates);
            if (url.isEmpty()) {
                continue;
            }
            Channel channel = new Channel();
            channel.key = id;
            channel.playlistId = playlistId;
            channel.name = item.optString("t", id);
            channel.groupName = category.optString("name", "");
            channel.logoUrl = item.optString("l", "");
            channel.streamUrl = url;
            channel.kind = kind;
            channel.categoryOverride = "";
            channel.seriesTitle = "series".equals(kind) ? channel.name : "";
            channel.season = -1;
            channel.episode = -1;
            // A negative duration is clamped to 0; 90 seconds becomes 90000 ms.
            channel.durationMs = Math.max(0L, item.optLong("d", 0L)) * 1000L;
            // Orders items category by category: position 3, index 7 gives 300007, so a category's
            // items stay inside its range only up to 100000 items.
            channel.number = position * 100000 + i;
            result.add(channel);
        }
        return result;
    }

    /**
     * Returns "" for a missing key, which syncCatalog reads as no stored ETag.
     */
    static String catalogMeta(CatalogDatabase db, String key) {
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT value FROM catalog_meta WHERE key=?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
