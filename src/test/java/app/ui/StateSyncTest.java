/*
 * Checks StateSync against the account server that AccountServerRule starts, using the same API
 * calls the app makes. Each test signs up, grants access on the server, then calls StateSync and
 * inspects CatalogDatabase and AccountPrefs. The sync helper forces a sync and waits until
 * StateSync.callbacks drains and last_sync_at moves forward. newProcess resets StateSync's static
 * fields, and Install copies an install's database files and three preference files out and back
 * in, so a single Robolectric app can act as two installs in turn. Order matters: the database is
 * closed before its files are copied or replaced, and newProcess follows each switch.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import support.AccountServerRule;
import support.LoopbackHttp;
import support.Loop;

/** The sync with the account server (the loopback stand-in), as installs of the app do it. */
@RunWith(RobolectricTestRunner.class)
public class StateSyncTest {
    private static final String EMAIL = "ana@exemplo.org";
    private static final String PASSWORD = "senha-forte-1";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Two movie entries in the group "Filmes", which is where the item count of 2 asserted below
     * comes from.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"http://img/a.png\" group-title=\"Filmes\",Filme A\nhttp://media.test/movie/a.mp4\n"
            + "#EXTINF:-1 group-title=\"Filmes\",Filme B\nhttp://media.test/movie/b.mp4\n";

    @Rule
    public final AccountServerRule account = new AccountServerRule();

    private Context app;

    /**
     * Resetting StateSync's statics here means nothing left by an earlier test decides whether
     * this test's first sync runs.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @Test
    public void twoInstallsShareListFavouriteAndHistoryBothWays() throws Exception {
        // Install A: a new account, paid by the test, with a list, a favourite and a history row.
        signUp();
        // Access is granted for 30 days from now.
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + 30 * DAY);
        CatalogDatabase db = CatalogDatabase.getInstance(app);
        ArrayList<Channel> items = addList(db, "lista-a", "Lista A");
        Channel filmA = items.get(0);
        Channel filmB = items.get(1);
        db.toggleFavorite(filmA.key);
        db.addToHistory(filmA);
        sync();
        // An empty outbox after the sync shows that the favourite and the history row were both
        // pushed.
        assertTrue(db.getSyncOutbox().isEmpty());
        // Install A is saved only after its sync, so the saved copy already holds the server's
        // answers.
        Install installA = Install.save(app);

        // Install B signs in to the same account and gets all three.
        account.newInstall();
        // Clears StateSync's in-memory state so nothing remembered from install A affects install
        // B's first sync.
        newProcess();
        signIn();
        // Install.save closed the database and cleared the singleton, so getInstance opens it
        // afresh here.
        db = CatalogDatabase.getInstance(app);
        sync();
        assertEquals("Lista A", db.getPlaylistSummary("lista-a").name);
        assertEquals(2, db.getPlaylistSummary("lista-a").itemCount);
        assertTrue(db.isFavorite(filmA.key));
        assertEquals("Filme A", db.getHistoryEntry(filmA.key).title);

        // B changes them: favourite moves to film B, film B is watched, a second list is added.
        db.toggleFavorite(filmA.key);
        db.toggleFavorite(filmB.key);
        // getItem passes the stored film B row to addToHistory.
        db.addToHistory(db.getItem(filmB.key));
        addList(db, "lista-b", "Lista B");
        sync();

        // Back on install A, its next sync brings B's changes.
        installA.restore(app);
        newProcess();
        db = CatalogDatabase.getInstance(app);
        sync();
        assertEquals("Lista B", db.getPlaylistSummary("lista-b").name);
        // The set must equal exactly film B, so A's original favourite has to have been removed by
        // B's change.
        assertEquals(Set.of(filmB.key), db.getFavoriteIds());
        assertNotNull(db.getHistoryEntry(filmB.key));
        // Film A's history row is still there beside film B's: history from the two installs is
        // combined, not replaced.
        assertNotNull(db.getHistoryEntry(filmA.key));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheSyncGoesOn() throws Exception {
        signUp();
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + DAY);
        // Reads the same session preferences that saveSession wrote during sign-up.
        AccountPrefs prefs = new AccountPrefs(app, 1);
        String oldToken = prefs.prefs.getString("token", "");
        account.server.expireAccessTokens();

        // syncAccount runs the sync directly and returns its ScreenState, so no wait is needed.
        ScreenState state = StateSync.syncAccount(app, accountKey(prefs));

        assertTrue(state.message, state.ready);
        assertTrue(prefs.hasToken());
        // A changed token shows that a refresh happened during the sync.
        assertFalse(oldToken.equals(prefs.prefs.getString("token", "")));
    }

    @Test
    public void revokedDeviceGets401AndItsSessionIsCleared() throws Exception {
        signUp();
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + DAY);
        AccountPrefs prefs = new AccountPrefs(app, 1);
        String installation = prefs.prefs.getString("installation_id", "");
        String key = accountKey(prefs);
        // Another device of the account removes this one (same call as “Meus dispositivos”).
        new ApiClient(app).request("DELETE", "/api/devices/" + ApiClient.urlEncode(installation),
                null, true, true);

        ScreenState state = StateSync.syncAccount(app, key);

        assertTrue(state.paused);
        assertFalse(state.ready);
        assertFalse(prefs.hasToken());
        assertEquals("", prefs.prefs.getString("refresh_token", ""));
        // The session tokens are cleared but installation_id is kept.
        assertEquals(installation, prefs.prefs.getString("installation_id", ""));
    }

    @Test
    public void endedAccessGets402AndAccessTurnsOff() throws Exception {
        signUp();
        AccountPrefs prefs = new AccountPrefs(app, 1);
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + DAY);
        // A first sync while the plan is still active turns access on.
        assertTrue(StateSync.syncAccount(app, accountKey(prefs)).enabled);
        assertTrue(prefs.hasActiveAccess());
        // The plan ends on the server.
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() - 1000);
        // Creates a local change so the test can check below that it stays in the outbox.
        CatalogDatabase.getInstance(app).toggleFavorite("item-1");

        ScreenState state = StateSync.syncAccount(app, accountKey(prefs));

        assertFalse(state.enabled);
        // Unlike a revoked device, an ended plan does not mark the state as paused, and the token
        // is kept.
        assertFalse(state.paused);
        assertFalse(prefs.hasActiveAccess());
        assertTrue(prefs.hasToken());
        // Nothing was pushed: the change waits in the outbox.
        assertTrue(CatalogDatabase.getInstance(app).hasPendingSync("favorite", "item-1"));
    }

    @Test
    public void serverCatalogueBringsSeriesItems() throws Exception {
        signUp();
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + DAY);
        account.server.addSeries("src1", "Séries", "serie-1", "A Série", "Piloto", "Segundo");
        sync();
        CatalogDatabase db = CatalogDatabase.getInstance(app);

        Channel series = db.getItem("serie-1");
        // The expected address is a placeholder made of the source id and the series id rather
        // than a network URL.
        assertEquals("lorvevo-series:src1|serie-1", series.streamUrl);
        assertEquals("catalog:src1", series.playlistId);
        assertEquals("Séries", series.groupName);
        // The source's URL templates are stored as JSON in catalog_sources, and the series
        // template must end in /series/{i}.{x}.
        try (Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT templates_json FROM catalog_sources WHERE source_id=?", new String[]{"src1"})) {
            assertTrue(cursor.moveToFirst());
            JSONObject templates = new JSONObject(cursor.getString(0));
            assertTrue(templates.getString("series").endsWith("/series/{i}.{x}"));
        }
        // Unchanged on the server (ETag, 304): the next sync keeps it as it is.
        try (Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT value FROM catalog_meta WHERE key=?", new String[]{"catalog_etag"})) {
            assertTrue(cursor.moveToFirst());
        }
        sync();
        assertEquals("A Série", db.getItem("serie-1").name);
    }

    @Test
    public void starterListsFollowWhatTheServerPublishes() throws Exception {
        signUp();
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + DAY);
        try (LoopbackHttp web = new LoopbackHttp().text("/inicio.m3u", M3U)) {
            account.server.addStarterList("inicio", "Lista inicial", "url", web.url("/inicio.m3u"));
            sync();
            CatalogDatabase db = CatalogDatabase.getInstance(app);
            // Starter lists are stored under the id "starter:" followed by the server's id, and
            // are marked managed.
            Playlist starter = db.getPlaylistSummary("starter:inicio");
            assertEquals("Lista inicial", starter.name);
            assertTrue(starter.managed);
            assertEquals(2, starter.itemCount);

            account.server.removeStarterList("inicio");
            sync();
            // Once the server stops publishing the list, the next sync deletes it locally.
            assertNull(db.getPlaylistSummary("starter:inicio"));

            // Published again, then turned off in the remote config (as the main screen stores it).
            account.server.addStarterList("inicio", "Lista inicial", "url", web.url("/inicio.m3u"));
            sync();
            assertNotNull(db.getPlaylistSummary("starter:inicio"));
            account.server.setConfig("starter_playlists_enabled", false);
            // Applies the bootstrap config the same way the main screen does, so the next sync
            // sees starter_playlists_enabled as false.
            new AccountPrefs(app, 0).applyRemoteConfig(new ApiClient(app).request("GET",
                    "/api/app/bootstrap?platform=android&version_code=20", null, false, true).getJSONObject("config"));
            sync();
            assertNull(db.getPlaylistSummary("starter:inicio"));
        }
    }

    @Test
    public void bootstrapConfigIsStoredWithinItsLimits() throws Exception {
        account.server.setConfig("trial_reminder_minutes", 5000);
        account.server.setConfig("player_user_agent", "  OrbitPlayer/2  ");

        // What the main screen does on start (MainActionRunnable 21).
        JSONObject bootstrap = new ApiClient(app).request("GET",
                "/api/app/bootstrap?platform=android&version_code=20", null, false, true);
        AccountPrefs config = new AccountPrefs(app, 0);
        config.applyRemoteConfig(bootstrap.getJSONObject("config"));

        // 5000 minutes is stored as 1440, and the user agent is saved with its surrounding spaces
        // trimmed.
        assertEquals(1440, config.prefs.getInt("trial_reminder_minutes", 0));
        assertEquals("OrbitPlayer/2", config.prefs.getString("player_user_agent", ""));
    }

    // ---- helpers ----

    /** Sign-up as LoginRunnable and VerifyEmailTask do it, with the code from the server's mail. */
    private void signUp() throws Exception {
        ApiClient api = new ApiClient(app);
        JSONObject answer = api.request("POST", "/api/auth/register", api.addDeviceInfo(new JSONObject()
                .put("name", "Ana").put("email", EMAIL).put("password", PASSWORD)), false, true);
        // Registration alone gives no session; the session comes from verify-email, using the code
        // the server recorded for this address.
        assertTrue(answer.getBoolean("verification_required"));
        saveSession(api.request("POST", "/api/auth/verify-email", api.addDeviceInfo(new JSONObject()
                .put("email", EMAIL).put("code", account.server.lastCode(EMAIL))), false, true));
    }

    private void signIn() throws Exception {
        ApiClient api = new ApiClient(app);
        saveSession(api.request("POST", "/api/auth/login", api.addDeviceInfo(new JSONObject()
                .put("email", EMAIL).put("password", PASSWORD)), false, true));
    }

    private void saveSession(JSONObject answer) {
        // Missing fields fall back to optString defaults: an empty token and refresh token, and
        // the token type "user".
        new AccountPrefs(app, 1).saveTokens(answer.optString("token"), answer.optString("token_type", "user"),
                answer.optJSONObject("account"), answer.optString("refresh_token"));
    }

    /** The app's sync request, as after sign-in (forced), waited for. */
    private void sync() {
        AccountPrefs prefs = new AccountPrefs(app, 1);
        // last_sync_at is read before the sync so that a sync which records no time fails the
        // check below.
        long before = prefs.prefs.getLong("last_sync_at", 0);
        StateSync.forceSync = true;
        StateSync.requestSync(app, null, true);
        // Waits up to 20 s for every pending sync callback to be delivered.
        assertTrue(Loop.until(() -> StateSync.callbacks.isEmpty(), 20_000));
        assertTrue("sync failed", prefs.prefs.getLong("last_sync_at", 0) > before);
    }

    private static ArrayList<Channel> addList(CatalogDatabase db, String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        playlist.sourceType = "file";
        playlist.source = "";
        playlist.content = M3U.replace("/movie/", "/movie/" + id + "-");
        playlist.selected = true;
        playlist.updatedAt = System.currentTimeMillis();
        ArrayList<Channel> items = PlaylistParser.parsePlaylist(id, playlist.content);
        // The parsed items are stored together with the playlist, which is also how itemCount gets
        // its value.
        db.replacePlaylistItems(playlist, items, true);
        return items;
    }

    private static String accountKey(AccountPrefs prefs) {
        // Builds the key in the form userId|tokenType, read from the stored session.
        return prefs.getUserId() + "|" + prefs.prefs.getString("token_type", "");
    }

    /** A new app process: the sync's in-memory state starts over. */
    private static void newProcess() {
        StateSync.lastSyncTime = 0;
        StateSync.lastStateSyncTime = 0;
        StateSync.lastAccountKey = "";
        StateSync.forceSync = false;
        StateSync.retryPending = false;
    }

    /** One install's data: its database files and its preferences. */
    private static final class Install {
        /**
         * The three preference files that are saved and restored along with the database.
         */
        static final String[] PREFS = {"orbit_account_session", "lorvevo_remote_config", "lorvevo_ui_state"};
        /**
         * Each snapshot is a new HashMap filled from getAll, so later edits to the preferences do
         * not reach it.
         */
        final Map<String, Map<String, ?>> prefs = new HashMap<>();
        final File saved;

        Install(File saved) {
            this.saved = saved;
        }

        static Install save(Context app) throws Exception {
            // The database is closed before copying so its files on disk are complete.
            closeDatabase();
            Install install = new Install(Files.createTempDirectory("install").toFile());
            File db = app.getDatabasePath("orbit-tv.db");
            for (File file : db.getParentFile().listFiles()) {
                // The name prefix also picks up files stored beside the database, such as SQLite's
                // -journal or -wal files.
                if (file.getName().startsWith("orbit-tv.db")) {
                    Files.copy(file.toPath(), new File(install.saved, file.getName()).toPath());
                }
            }
            for (String name : PREFS) {
                install.prefs.put(name, new HashMap<>(app.getSharedPreferences(name, 0).getAll()));
            }
            return install;
        }

        void restore(Context app) throws Exception {
            closeDatabase();
            File dir = app.getDatabasePath("orbit-tv.db").getParentFile();
            for (File file : dir.listFiles()) {
                if (file.getName().startsWith("orbit-tv.db")) {
                    // Deleting the current files first means no file from the other install
                    // survives beside the restored ones.
                    assertTrue(file.delete());
                }
            }
            for (File file : saved.listFiles()) {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            for (String name : PREFS) {
                // Clearing first removes keys that were added after the snapshot was taken.
                SharedPreferences.Editor editor = app.getSharedPreferences(name, 0).edit().clear();
                for (Map.Entry<String, ?> entry : prefs.get(name).entrySet()) {
                    Object value = entry.getValue();
                    // Only String, Boolean, Long and Integer values are written back; values of
                    // any other type in the snapshot are not restored.
                    if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                    else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                    else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                    else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                }
                // commit writes synchronously, so the restored values are in place before the next
                // sync reads them.
                editor.commit();
            }
        }

        static void closeDatabase() {
            CatalogDatabase db = CatalogDatabase.instance;
            if (db != null) {
                db.keepOpen = false;
                db.close();
                // Clearing the static instance makes the next getInstance open a new connection
                // over whatever files are then on disk.
                CatalogDatabase.instance = null;
            }
            assertNull(CatalogDatabase.instance);
        }
    }
}
