/*
 * Synchronizes one account's playlists, favorites, watch history, starter playlists and catalog
 * with a remote API, using static state shared by every caller. requestSync keeps at most one
 * running task per account key (user id plus token type) by recording the key in callbacks under a
 * lock, and it hands work to a single background thread. syncAccount uploads the local outbox
 * first, then reads /api/state, and only pulls the full playlist list when shouldSync allows,
 * based on lastSyncTime, lastAccountKey and forceSync. Between steps ensureSameAccount aborts the
 * run with a CancellationException once the signed-in account changes, so one account's data is
 * never written after a switch.
 */
package app.ui;

import app.util.AppHelpers;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StateSync {
    /**
     * Full-sync interval: 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    private static final long SYNC_INTERVAL_MS = 10 * 60 * 1000L;
    /**
     * There is one worker thread, so submitted sync tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps an account key to the list of callbacks for its running sync. The key being present is
     * what marks the account as busy. These raw maps are only touched while holding the callbacks
     * lock in requestSync.
     */
    public static final HashMap callbacks = new HashMap();
    /**
     * Holds callbacks that asked for another run while one was already in progress. queuedSince
     * keeps the time the queue for each key was first created.
     */
    public static final HashMap queuedCallbacks = new HashMap();
    public static final HashMap queuedSince = new HashMap();
    /**
     * Time of the last full sync. It only counts while lastAccountKey matches the syncing account,
     * and 0 means no full sync has happened.
     */
    public static volatile long lastSyncTime = 0;
    public static volatile boolean forceSync = false;
    public static volatile String lastAccountKey = "";
    /**
     * Set when a catalog sync failed in a way worth retrying. The next syncAccount then retries
     * the catalog even when no full sync is due.
     */
    public static volatile boolean retryPending = false;
    public static volatile long lastStateSyncTime = 0;

    /**
     * Rebuilds the current account key from prefs and throws when there is no token or the key
     * differs from expected. Callers run it before and after each network call or database write,
     * so a switch in the middle of a sync stops before any further write.
     */
    public static void ensureSameAccount(AccountPrefs prefs, String expected) {
        if (!prefs.hasToken() || !expected.equals(prefs.getUserId() + "|"
                + prefs.prefs.getString("token_type", ""))) {
            throw new CancellationException("A conta foi alterada.");
        }
    }

    /**
     * Starts a sync task for the current account, or attaches the callback to work already in
     * progress for that account.
     */
    public static void requestSync(Context context, WeakRef callback, boolean queueIfRunning) {
        Context appContext = context.getApplicationContext();
        AccountPrefs prefs = new AccountPrefs(appContext, 1);
        // Chave da conta: id do usuario e tipo do token.
        String accountKey = prefs.getUserId() + "|" + prefs.prefs.getString("token_type", "");
        // The check and the put happen under one lock, so two concurrent calls for the same key
        // start only one task.
        synchronized (callbacks) {
            List pending = (List) callbacks.get(accountKey);
            if (pending != null) {
                // Ja existe uma sincronizacao em andamento para esta conta.
                if (queueIfRunning) {
                    // The queue entry and its timestamp are created even when callback is null,
                    // which still records that another run was requested.
                    List queued = (List) queuedCallbacks.get(accountKey);
                    if (queued == null) {
                        queued = new ArrayList();
                        queuedCallbacks.put(accountKey, queued);
                        queuedSince.put(accountKey, System.currentTimeMillis());
                    }
                    if (callback != null) {
                        queued.add(callback);
                    }
                } else if (callback != null) {
                    pending.add(callback);
                }
                return;
            }
            // The entry is stored even when callback is null, so later requests still see the account as
            // busy.
            ArrayList newPending = new ArrayList();
            if (callback != null) {
                newPending.add(callback);
            }
            callbacks.put(accountKey, newPending);
        }
        // The task is submitted outside the lock, after the key has been registered as busy.
        executor.execute(new TaskRunnable(appContext, accountKey, prefs, 12));
    }

    /**
     * Returns true when forced, when there has been no sync yet, when at least the interval has
     * passed, or when the clock went backwards. Example: last 1000 and now 600999 gives 599999,
     * which is false; now 601000 gives true; now 500 is below last, which gives true.
     */
    public static boolean shouldSync(long now, long lastSyncTime, boolean forceSync) {
        if (forceSync || lastSyncTime == 0) {
            return true;
        }
        return now - lastSyncTime >= SYNC_INTERVAL_MS || now < lastSyncTime;
    }

    // Sincroniza as listas iniciais (ids com prefixo "starter:") publicadas pela API.
    public static void syncStarterPlaylists(ApiClient api, CatalogDatabase database,
            AccountPrefs publicPrefs, AccountPrefs prefs, String accountKey)
            throws ApiException, IOException, JSONException {
        ensureSameAccount(prefs, accountKey);
        // When starter playlists are turned off (the default is on), every managed
        // starter:-prefixed playlist is deleted and the API is never called.
        if (!publicPrefs.prefs.getBoolean("starter_playlists_enabled", true)) {
            HashSet existing = database.getManagedPlaylistIds();
            Iterator it = existing.iterator();
            while (it.hasNext()) {
                String id = (String) it.next();
                if (id.startsWith("starter:") && database.isManaged(id)) {
                    database.deletePlaylist(id, false);
                }
            }
            return;
        }
        JSONObject response = api.request("GET", "/api/starter-playlists", null, true, true);
        ensureSameAccount(prefs, accountKey);
        JSONArray remoteItems = response.optJSONArray("items");
        // Each valid remote id is recorded here, including skipped ones, so the cleanup at the end
        // only removes playlists the server no longer lists.
        HashSet seenIds = new HashSet();
        if (remoteItems != null) {
            for (int index = 0; index < remoteItems.length(); index++) {
                JSONObject item = remoteItems.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String sourceId = item.optString("id");
                if (sourceId.isEmpty()) {
                    continue;
                }
                String id = "starter:" + sourceId;
                seenIds.add(id);
                long updated = item.optLong("updated_at", 0);
                Playlist existing = database.getPlaylistSummary(id);
                // Skips a managed, non-empty local copy that is at least as new as the remote one.
                // Example: local 500 and remote 400 means skip. A remote updated_at of 0 always
                // forces a reload.
                if (existing != null && existing.managed && updated > 0
                        && existing.updatedAt >= updated && existing.itemCount > 0) {
                    continue;
                }
                String sourceType = item.optString("source_type", "file");
                String source = item.optString("source", "");
                String content = item.optString("content", "");
                // For URL sources the content is downloaded and replaces any inline content.
                if ("url".equals(sourceType) && !source.isEmpty()) {
                    content = AppHelpers.downloadPlaylist(source);
                }
                ArrayList channels = PlaylistParser.parsePlaylist(id, content);
                // An empty parse result leaves the existing copy alone, and its id stays in
                // seenIds, so the copy is not deleted either.
                if (channels.isEmpty()) {
                    continue;
                }
                Playlist playlist = new Playlist(0);
                playlist.id = id;
                playlist.name = item.optString("name", "Lumora");
                playlist.sourceType = sourceType;
                playlist.source = source;
                playlist.content = content;
                // Keeps the user's selection for a list that already exists. A new list starts
                // selected.
                playlist.selected = existing == null || existing.selected;
                // Moves the index into a low range. Example: order_index 2 gives -99998, so
                // starter lists come before account playlists, whose default index is their array
                // position.
                playlist.orderIndex = item.optInt("order_index", index) - 100000;
                playlist.updatedAt = updated > 0 ? updated : System.currentTimeMillis();
                playlist.managed = true;
                ensureSameAccount(prefs, accountKey);
                database.replacePlaylistItems(playlist, channels, false);
            }
        }
        ensureSameAccount(prefs, accountKey);
        // If the response has no items array, seenIds is empty and every managed starter playlist
        // is deleted here.
        HashSet existing = database.getManagedPlaylistIds();
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            if (id.startsWith("starter:") && !seenIds.contains(id) && database.isManaged(id)) {
                database.deletePlaylist(id, false);
            }
        }
    }

    /**
     * Runs one full sync pass and reports the result in a ScreenState. Errors, cancellations
     * included, are caught and turned into a message. The database is closed in finally on every
     * path that reaches the try block.
     */
    public static ScreenState syncAccount(Context context, String accountKey) {
        ScreenState state = new ScreenState();
        AccountPrefs prefs = new AccountPrefs(context, 1);
        ApiClient api = new ApiClient(context);
        AccountPrefs publicPrefs = new AccountPrefs(context, 0);
        // A missing API URL or token is not treated as an error: the state is ready, with only a
        // message explaining why.
        if (!api.hasValidBaseUrl() || !prefs.hasToken()) {
            state.ready = true;
            state.message = api.hasValidBaseUrl() ? "Conta n\u00e3o conectada." : "API ainda n\u00e3o configurada.";
            return state;
        }

        // This is a local estimate, kept if the first request fails.
        state.enabled = prefs.hasActiveAccess();
        CatalogDatabase db = CatalogDatabase.getInstance(context);
        try {
            ensureSameAccount(prefs, accountKey);
            // This response is reused for favorites and history later, unless the outbox had
            // entries and the state is fetched again.
            JSONObject response = api.request("GET", "/api/state", null, true, true);
            ensureSameAccount(prefs, accountKey);
            JSONObject responseAccount = response.optJSONObject("account");
            if (responseAccount != null) {
                prefs.applyAccountFields(prefs.prefs.edit(), responseAccount).apply();
            }
            // If the server omits active, access is decided by the local prefs alone.
            state.enabled = prefs.hasActiveAccess() && (responseAccount == null
                    || responseAccount.optBoolean("active", true));
            if (!state.enabled) {
                state.message = "Seu acesso expirou.";
                return state;
            }
            // Enfileira os dados locais quando a conta ainda nao foi inicializada.
            if (prefs.needsBootstrap()) {
                // Marking happens before the outbox is read, so the first sync of an account
                // uploads all local data in this same pass.
                db.markAllDirty();
                prefs.markBootstrapped();
            }
            // Envia as alteracoes locais pendentes.
            ArrayList initialOutbox = db.getSyncOutbox();
            Iterator iterator = initialOutbox.iterator();
            while (iterator.hasNext()) {
                // An outbox entry is removed only after its upload returns. A failed call throws
                // and leaves it, and every later entry, for the next run. An entry whose local row
                // is gone is still removed.
                OutboxEntry item = (OutboxEntry) iterator.next();
                ensureSameAccount(prefs, accountKey);
                if ("playlist".equals(item.entityType)) {
                    if ("delete".equals(item.action)) {
                        api.deletePlaylist(item.entityId);
                    } else {
                        Playlist snapshot = db.getPlaylistWithContent(item.entityId);
                        if (snapshot != null) {
                            api.savePlaylist(snapshot);
                        }
                    }
                } else if ("favorite".equals(item.entityType)) {
                    // Only the action "on" sets a favorite; any other action clears it.
                    api.setFavorite(item.updatedAt, item.entityId, "on".equals(item.action));
                } else if ("history".equals(item.entityType)) {
                    if ("delete".equals(item.action)) {
                        api.deleteHistory(item.entityId);
                    } else {
                        WatchProgress historyEntry = db.getHistoryEntry(item.entityId);
                        if (historyEntry != null) {
                            api.saveHistory(historyEntry);
                        }
                    }
                }
                ensureSameAccount(prefs, accountKey);
                db.deleteOutboxEntry(item);
            }
            ensureSameAccount(prefs, accountKey);

            long now = System.currentTimeMillis();
            // A sync time recorded for another account is ignored, so switching accounts always
            // triggers a full sync.
            boolean currentAccount = accountKey.equals(lastAccountKey);
            long lastSync = currentAccount ? lastSyncTime : 0;
            boolean runFullSync = shouldSync(now, lastSync, forceSync);
            // When no full sync is due, the object stays empty and the playlist and deletion loops
            // below do nothing.
            JSONObject playlists = new JSONObject();
            if (runFullSync) {
                playlists = api.getPlaylists();
            }

            ensureSameAccount(prefs, accountKey);
            JSONArray items = playlists.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    ensureSameAccount(prefs, accountKey);
                    JSONObject remote = items.getJSONObject(i);
                    String id = remote.optString("id");
                    Playlist local = db.getPlaylistSummary(id);
                    long remoteUpdated = remote.optLong("updated_at", 0);
                    // Ignora listas locais ja atualizadas ou com alteracoes pendentes.
                    if (local != null && local.itemCount > 0 && remoteUpdated > 0
                            && local.updatedAt >= remoteUpdated
                            || db.hasPendingSync("playlist", id)) {
                        continue;
                    }
                    String content = remote.optString("content", "");
                    Playlist playlist = new Playlist();
                    playlist.id = id;
                    playlist.name = remote.optString("name", "Lista");
                    playlist.sourceType = remote.optString("source_type", "file");
                    playlist.source = remote.optString("source", "");
                    playlist.content = content;
                    playlist.selected = remote.optBoolean("selected", true);
                    playlist.orderIndex = remote.optInt("order_index", i);
                    playlist.updatedAt = remoteUpdated;
                    // When the stored content is unchanged, only the metadata is updated and the
                    // content is not parsed again.
                    if (local != null && local.itemCount > 0 && db.hasPlaylistContent(id, content)) {
                        db.updatePlaylist(playlist);
                    } else {
                        ArrayList channels = PlaylistParser.parsePlaylist(id, content);
                        ensureSameAccount(prefs, accountKey);
                        if (!channels.isEmpty()) {
                            db.savePlaylist(playlist, channels);
                        }
                    }
                }
            }

            JSONArray deleted = playlists.optJSONArray("deleted");
            if (deleted != null) {
                for (int i = 0; i < deleted.length(); i++) {
                    String id = deleted.getJSONObject(i).optString("id");
                    // A deletion from the server is ignored while a local change to that playlist
                    // is still waiting to be sent, so unsent local edits win.
                    if (!id.isEmpty() && !db.hasPendingSync("playlist", id)) {
                        db.deletePlaylistLocally(id);
                    }
                }
            }
            // Timestamps are recorded before the starter and catalog steps, so a failure in those
            // steps does not cause a repeat full sync within the interval.
            if (runFullSync) {
                lastStateSyncTime = now;
                lastSyncTime = now;
                lastAccountKey = accountKey;
                forceSync = false;
            }
            if (runFullSync) {
                syncStarterPlaylists(api, db, publicPrefs, prefs, accountKey);
            }
            // 401 and 402 are rethrown to the outer handler. 404 clears the retry flag. Other API
            // errors and other exceptions set it. A cancellation is rethrown, so it is not
            // mistaken for a retryable failure.
            if (runFullSync || retryPending) {
                try {
                    AppHelpers.syncCatalog(api, db,
                            new SyncRunnable(prefs, accountKey, 1));
                    retryPending = false;
                } catch (ApiException e) {
                    if (e.statusCode == 401 || e.statusCode == 402) {
                        throw e;
                    }
                    retryPending = e.statusCode != HttpURLConnection.HTTP_NOT_FOUND;
                } catch (CancellationException e) {
                    throw e;
                } catch (Exception e) {
                    retryPending = true;
                }
            }

            // Recarrega o estado quando houve alteracoes locais enviadas.
            if (!initialOutbox.isEmpty()) {
                // The state is fetched again so favorites and history include the changes just
                // uploaded.
                response = api.request("GET", "/api/state", null, true, true);
            }
            ensureSameAccount(prefs, accountKey);
            JSONObject state0 = response.optJSONObject("account");
            if (state0 != null) {
                prefs.applyAccountFields(prefs.prefs.edit(), state0).apply();
            }
            state.enabled = prefs.hasActiveAccess();

            // Maps content_id to created_at, using now when created_at is missing. A duplicate id
            // keeps its last value. A missing array passes an empty map.
            HashMap favoriteMap = new HashMap();
            JSONArray favoriteArray = response.optJSONArray("favorites");
            if (favoriteArray != null) {
                for (int i = 0; i < favoriteArray.length(); i++) {
                    JSONObject favorite = favoriteArray.getJSONObject(i);
                    favoriteMap.put(favorite.optString("content_id"), favorite.optLong("created_at", System.currentTimeMillis()));
                }
            }
            db.replaceFavorites(favoriteMap);

            JSONArray historyRemote = response.optJSONArray("history");
            if (historyRemote != null) {
                for (int i = 0; i < historyRemote.length(); i++) {
                    JSONObject entry = historyRemote.getJSONObject(i);
                    WatchProgress progress = new WatchProgress();
                    progress.contentId = entry.optString("content_id");
                    progress.title = entry.optString("title");
                    progress.logo = entry.optString("logo");
                    progress.kind = entry.optString("kind");
                    progress.positionMs = entry.optLong("position_ms");
                    progress.durationMs = entry.optLong("duration_ms");
                    progress.lastPlayed = entry.optLong("last_played");
                    progress.completed = entry.optBoolean("completed");
                    // Entries without a content_id are skipped.
                    if (!progress.contentId.isEmpty()) {
                        db.upsertHistory(progress);
                    }
                }
            }

            JSONArray historyDeleted = response.optJSONArray("history_deleted");
            if (historyDeleted != null) {
                for (int i = 0; i < historyDeleted.length(); i++) {
                    String id = historyDeleted.getJSONObject(i).optString("content_id");
                    // As with playlists, a history deletion is skipped while a local history
                    // change for that item is pending.
                    if (!id.isEmpty() && !db.hasPendingSync("history", id)) {
                        db.deleteHistory(id);
                    }
                }
            }

            prefs.setLastSyncAt(System.currentTimeMillis());
            prefs.prefs.getLong("last_sync_at", 0L);
            state.ready = true;
            state.message = "Sincroniza\u00e7\u00e3o conclu\u00edda.";
        } catch (ApiException e) {
            state.ready = false;
            // If the account changed during the request and a token exists, the change is reported
            // and prefs are not modified.
            if (!accountKey.equals(prefs.getUserId() + "|" + prefs.prefs.getString("token_type", ""))
                    && prefs.hasToken()) {
                state.message = "A conta foi alterada.";
                return state;
            }
            // 402 disables access. 401 pauses the account and clears the session below.
            state.enabled = e.statusCode != 402 && prefs.hasActiveAccess();
            state.paused = e.statusCode == 401;
            state.message = e.getMessage();
            // A 402 response body may carry updated account fields, and these are saved.
            if (e.statusCode == 402 && e.body != null) {
                JSONObject accountAfterError = e.body.optJSONObject("account");
                if (accountAfterError != null) {
                    prefs.applyAccountFields(prefs.prefs.edit(), accountAfterError).apply();
                }
            }
            if (state.paused) {
                prefs.clearSession();
            }
        } catch (Exception e) {
            state.ready = false;
            // This also catches the CancellationException from ensureSameAccount, whose message
            // becomes the state message.
            state.message = e.getMessage() == null ? "N\u00e3o foi poss\u00edvel sincronizar agora." : e.getMessage();
        } finally {
            db.close();
        }
        return state;
    }

}
