/*
 * Stores playlists, their items, favorites, watch history, a sync outbox and cached catalog data
 * in one SQLite database, normally reached through the shared helper from getInstance. Writers
 * that change items (replacePlaylistItems, saveCategories, deletePlaylist, updatePlaylist) bump
 * the static itemVersion counter, and writers of user data bump userDataVersion, so a reader can
 * compare a saved value to learn whether anything changed. getSelectedItems uses itemVersion
 * itself to retry a walk that overlapped a write. Local changes are queued in sync_outbox through
 * enqueueSync, one row per entity key, and getSyncOutbox and deleteOutboxEntry drain it.
 * replaceFavorites takes a remote map but skips entries with pending outbox rows, and
 * upsertHistory ignores entries older than the stored one.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SQLite store for playlists, their items, favorites, watch history, the sync outbox and cached
 * catalog data. Item columns map onto Channel fields: playlistId is playlist_id, groupName
 * group_name, kind kind, categoryOverride category_override, durationMs duration_ms and number
 * order_index.
 */
public final class CatalogDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "orbit-tv.db";
    /**
     * Raising this makes onUpgrade run on existing databases, so onCreate must build the same
     * final schema that the upgrade steps reach.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Rows per page in loadItems; a page shorter than this ends the walk.
     */
    private static final int CHUNK_SIZE = 1500;
    /**
     * Incremented around every change to playlists or items. getSelectedItems reads it before and
     * after its walk to detect an overlapping write. It is static, so it counts across all
     * instances.
     */
    public static final AtomicLong itemVersion = new AtomicLong(1);
    /**
     * Incremented when favorites, history or stored catalog data change. replaceFavorites,
     * deleteHistory and upsertHistory bump it only when something actually changed.
     */
    public static final AtomicLong userDataVersion = new AtomicLong(1);
    /**
     * Shared helper that getInstance creates lazily. It is volatile so that the double-checked
     * lock publishes a fully built object.
     */
    public static volatile CatalogDatabase instance;
    /**
     * When true, close() does nothing; getInstance sets it on the shared instance.
     */
    public boolean keepOpen;

    /**
     * Constructing directly gives an instance with keepOpen false and no write-ahead logging,
     * unlike the one from getInstance.
     */
    public CatalogDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Double-checked locking: once the instance exists, the unsynchronized read skips the lock,
     * and the second read inside the lock keeps two racing threads from each building one. Only
     * the application context is kept, so no shorter-lived context is retained by the static
     * field.
     */
    public static CatalogDatabase getInstance(Context context) {
        CatalogDatabase result = instance;
        if (result == null) {
            synchronized (CatalogDatabase.class) {
                result = instance;
                if (result == null) {
                    result = new CatalogDatabase(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
                    // Write-ahead logging lets readers proceed while a write transaction is open.
                    result.setWriteAheadLoggingEnabled(true);
                    // The shared instance ignores close().
                    result.keepOpen = true;
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Runs on every open, before onCreate or onUpgrade. SQLite leaves foreign keys off per
     * connection, so without this the playlist_id reference and its ON DELETE CASCADE on items
     * would not be enforced.
     */
    @Override public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Builds the version-5 schema directly, already including playlists.managed and
     * items.category_id, so no upgrade step runs on a fresh install. createCatalogTables then adds
     * the catalog tables and indexes.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlists (id TEXT PRIMARY KEY, name TEXT NOT NULL, source_type TEXT NOT NULL, source TEXT NOT NULL DEFAULT '', content TEXT NOT NULL, selected INTEGER NOT NULL, order_index INTEGER NOT NULL, updated_at INTEGER NOT NULL, managed INTEGER NOT NULL DEFAULT 0)");
        // items.id is the primary key across the whole table, not per playlist.
        db.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY, playlist_id TEXT NOT NULL REFERENCES playlists(id) ON DELETE CASCADE, title TEXT NOT NULL, group_name TEXT NOT NULL, logo TEXT NOT NULL, url TEXT NOT NULL, kind TEXT NOT NULL, category_override TEXT NOT NULL DEFAULT '', series_title TEXT NOT NULL DEFAULT '', season INTEGER NOT NULL DEFAULT -1, episode INTEGER NOT NULL DEFAULT -1, duration_ms INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL, category_id TEXT NOT NULL DEFAULT '')");
        // Matches the playlist_id filter and order_index sort that loadItems pages over.
        db.execSQL("CREATE INDEX items_playlist_order ON items(playlist_id, order_index)");
        db.execSQL("CREATE TABLE favorites (content_id TEXT PRIMARY KEY, created_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE history (content_id TEXT PRIMARY KEY, title TEXT NOT NULL, logo TEXT NOT NULL, kind TEXT NOT NULL, position_ms INTEGER NOT NULL, duration_ms INTEGER NOT NULL, last_played INTEGER NOT NULL, completed INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_outbox (entity_key TEXT PRIMARY KEY, entity_type TEXT NOT NULL, entity_id TEXT NOT NULL, action TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        createCatalogTables(db);
    }

    /**
     * Steps are cumulative and ordered, and each runs when oldVersion is below its target. For
     * example, oldVersion 3 runs only the version-4 and version-5 steps, while oldVersion 1 runs
     * all four.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS sync_outbox (entity_key TEXT PRIMARY KEY, entity_type TEXT NOT NULL, entity_id TEXT NOT NULL, action TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        if (oldVersion < 3) db.execSQL("ALTER TABLE playlists ADD COLUMN managed INTEGER NOT NULL DEFAULT 0");
        if (oldVersion < 4) db.execSQL("DROP INDEX IF EXISTS items_kind");
        if (oldVersion < 5) {
            // Existing rows get category_id '' from the default, the same value
            // replacePlaylistItems leaves on the rows it writes.
            db.execSQL("ALTER TABLE items ADD COLUMN category_id TEXT NOT NULL DEFAULT ''");
            createCatalogTables(db);
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so calling this from both onCreate and the version-5
     * upgrade does not fail on objects that already exist.
     */
    public static void createCatalogTables(SQLiteDatabase db) {
        // Serves the playlist_id plus category_id deletes in saveCategories.
        db.execSQL("CREATE INDEX IF NOT EXISTS items_playlist_category ON items(playlist_id, category_id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_sources (source_id TEXT PRIMARY KEY, templates_hash TEXT NOT NULL DEFAULT '', templates_json TEXT NOT NULL DEFAULT '{}')");
        // One row per source and category pair; hash and position are what getCategoryHashes
        // returns.
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_categories (source_id TEXT NOT NULL, category_id TEXT NOT NULL, hash TEXT NOT NULL, position INTEGER NOT NULL, PRIMARY KEY(source_id, category_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_series_cache (series_id TEXT PRIMARY KEY, json TEXT NOT NULL, fetched_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS catalog_episodes (id TEXT PRIMARY KEY, series_id TEXT NOT NULL, playlist_id TEXT NOT NULL, title TEXT NOT NULL, logo TEXT NOT NULL, url TEXT NOT NULL, series_title TEXT NOT NULL, season INTEGER NOT NULL, episode INTEGER NOT NULL, duration_ms INTEGER NOT NULL, order_index INTEGER NOT NULL, group_name TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS catalog_episodes_series ON catalog_episodes(series_id, order_index)");
    }

    /**
     * Lists every playlist in order_index order. item_count comes from a correlated count over
     * items. The content column is not selected and stays null, so getPlaylistWithContent must be
     * used when the text is needed.
     */
    public ArrayList<Playlist> getAllPlaylists() {
        ArrayList<Playlist> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT p.id,p.name,p.source_type,p.source,p.selected,p.order_index,p.updated_at,p.managed, (SELECT COUNT(*) FROM items i WHERE i.playlist_id=p.id) AS item_count FROM playlists p ORDER BY p.order_index", null);
        try {
            while (cursor.moveToNext()) {
                Playlist item = new Playlist(0);
                item.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                item.sourceType = cursor.getString(cursor.getColumnIndexOrThrow("source_type"));
                item.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                item.content = null;
                item.selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) != 0;
                item.orderIndex = cursor.getInt(cursor.getColumnIndexOrThrow("order_index"));
                item.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
                item.itemCount = cursor.getInt(cursor.getColumnIndexOrThrow("item_count"));
                item.managed = cursor.getInt(cursor.getColumnIndexOrThrow("managed")) != 0;
                result.add(item);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public Playlist getPlaylistWithContent(String id) {
        // Reuses the summary query, then fetches content separately. A missing id returns null
        // before the second query runs.
        Playlist item = getPlaylistSummary(id);
        if (item == null) return null;
        SQLiteStatement statement = getReadableDatabase().compileStatement("SELECT content FROM playlists WHERE id=?");
        try {
            statement.bindString(1, id);
            // simpleQueryForString throws SQLiteDoneException when no row matches.
            item.content = statement.simpleQueryForString();
        } finally {
            statement.close();
        }
        return item;
    }

    /**
     * True only when the stored content equals the given text exactly. A missing playlist counts 0
     * and gives false. bindString rejects null, so both arguments must be non-null.
     */
    public boolean hasPlaylistContent(String id, String content) {
        SQLiteStatement statement = getReadableDatabase().compileStatement("SELECT COUNT(*) FROM playlists WHERE id=? AND content=?");
        try {
            statement.bindString(1, id);
            statement.bindString(2, content);
            return statement.simpleQueryForLong() != 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Same columns and field mapping as getAllPlaylists, for one id. Returns null when no row
     * matches.
     */
    public Playlist getPlaylistSummary(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT p.id,p.name,p.source_type,p.source,p.selected,p.order_index,p.updated_at,p.managed, (SELECT COUNT(*) FROM items i WHERE i.playlist_id=p.id) AS item_count FROM playlists p WHERE p.id=?", new String[]{id});
        try {
            if (!cursor.moveToFirst()) return null;
            Playlist item = new Playlist(0);
            item.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            item.sourceType = cursor.getString(cursor.getColumnIndexOrThrow("source_type"));
            item.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
            item.content = null;
            item.selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) != 0;
            item.orderIndex = cursor.getInt(cursor.getColumnIndexOrThrow("order_index"));
            item.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
            item.itemCount = cursor.getInt(cursor.getColumnIndexOrThrow("item_count"));
            item.managed = cursor.getInt(cursor.getColumnIndexOrThrow("managed")) != 0;
            return item;
        } finally {
            cursor.close();
        }
    }

    /**
     * managed is stored as 0 or 1; only rows holding exactly 1 are returned.
     */
    public HashSet<String> getManagedPlaylistIds() {
        HashSet<String> result = new HashSet<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM playlists WHERE managed=1", null);
        try {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * After grouping and merging, live items are renumbered 1, 2, 3 in list order, and every item
     * passes through ChannelCategories.prepareChannel. The first attempt returns when itemVersion
     * did not move, and the second attempt returns regardless.
     */
    public ArrayList<Channel> getSelectedItems() {
        // Walk the database playlist by playlist, merging playlists that share an order_index.
        // Best-effort: if an edit lands mid-walk, retry once rather than return a torn list.
        for (int attempt = 0; ; attempt++) {
            // Read before any query, so a write that commits at any point during the walk moves
            // the counter past this value.
            long version = itemVersion.get();
            SQLiteDatabase db = getReadableDatabase();
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<Integer> sizes = new ArrayList<>();
            // total only presizes the result list. Items added by a concurrent write still fit,
            // because ArrayList grows.
            int total = 0;
            Cursor counts = db.rawQuery("SELECT p.id, p.order_index, (SELECT COUNT(*) FROM items i WHERE i.playlist_id=p.id) FROM playlists p WHERE p.selected=1 ORDER BY p.order_index", null);
            try {
                while (counts.moveToNext()) {
                    ids.add(counts.getString(0));
                    // sizes holds each playlist's order_index, not its item count; the grouping
                    // loop compares these values.
                    sizes.add(counts.getInt(1));
                    total += counts.getInt(2);
                }
            } finally {
                counts.close();
            }
            ArrayList<Channel> results = new ArrayList<>(total);
            // One intern table serves the whole walk, so repeated strings are shared across
            // playlists too.
            HashMap<String, String> strings = new HashMap<>();
            int start = 0;
            while (start < ids.size()) {
                int end = start + 1;
                while (end < ids.size() && sizes.get(end).equals(sizes.get(start))) end++;
                if (end - start == 1) {
                    loadItems(db, ids.get(start), strings, results);
                } else {
                    // Tied order_index: m-way merge by number; strictly less, so the
                    // earliest playlist wins ties.
                    ArrayList<ArrayList<Channel>> lists = new ArrayList<>();
                    for (int i = start; i < end; i++) {
                        ArrayList<Channel> list = new ArrayList<>();
                        loadItems(db, ids.get(i), strings, list);
                        lists.add(list);
                    }
                    // cursors[i] is the next unread position in list i, and each pass picks the
                    // list whose head has the smallest number. For example, lists with numbers
                    // [1,4] and [2,3] emit 1,2,3,4. Heads with equal numbers are taken from the
                    // lower list index first.
                    int[] cursors = new int[lists.size()];
                    while (true) {
                        int best = -1;
                        for (int i = 0; i < lists.size(); i++) {
                            if (cursors[i] < lists.get(i).size() && (best < 0 || lists.get(i).get(cursors[i]).number < lists.get(best).get(cursors[best]).number)) best = i;
                        }
                        // best stays -1 only when every list is exhausted.
                        if (best < 0) break;
                        results.add(lists.get(best).get(cursors[best]++));
                    }
                }
                start = end;
            }
            int liveNumber = 0;
            // Live items get consecutive numbers across all playlists after merging, replacing the
            // stored order_index; other kinds keep theirs. For example, live, movie, live become
            // 1, unchanged, 2.
            for (Channel item : results) if (item.isLive()) item.number = ++liveNumber;
            for (Channel item : results) ChannelCategories.prepareChannel(item);
            // Returns when the version matches, or after the second attempt even if it changed
            // again.
            if (version == itemVersion.get() || attempt >= 1) return results;
        }
    }

    /**
     * Appends one playlist's items to results in (order_index, rowid) order, CHUNK_SIZE rows per
     * query. Each query resumes strictly after the last row seen, so no row repeats or is skipped
     * when order_index values tie, and no OFFSET scan grows with the page count.
     */
    public static void loadItems(SQLiteDatabase db, String playlistId, HashMap<String, String> strings, ArrayList<Channel> results) {
        // Seek pagination over (order_index, rowid).
        long lastNumber = Long.MIN_VALUE;
        // Starting at Long.MIN_VALUE makes the first query's conditions admit all rows.
        long lastRowid = Long.MIN_VALUE;
        while (true) {
            int loaded = 0;
            // The WHERE clause is the tuple test (order_index, rowid) > (lastNumber, lastRowid).
            // For example, if a page ends at order_index 7, rowid 40, the next page starts with
            // order_index 7 and rowid above 40, then continues with order_index 8 and up.
            Cursor cursor = db.rawQuery("SELECT id,playlist_id,title,group_name,logo,url,kind,category_override,series_title,season,episode,duration_ms,order_index,rowid FROM items WHERE playlist_id=? AND order_index>=? AND (order_index>? OR rowid>?) ORDER BY order_index, rowid LIMIT " + CHUNK_SIZE, new String[]{playlistId, Long.toString(lastNumber), Long.toString(lastNumber), Long.toString(lastRowid)});
            try {
                while (cursor.moveToNext()) {
                    Channel item = readInternedItem(cursor, strings);
                    // number holds the row's order_index (column 12), so it is the seek key.
                    lastNumber = item.number;
                    // rowid is column 13. It is selected only for paging, and readInternedItem
                    // ignores it.
                    lastRowid = cursor.getLong(13);
                    results.add(item);
                    loaded++;
                }
            } finally {
                cursor.close();
            }
            // A short page means the end was reached. A playlist whose size is an exact multiple
            // of CHUNK_SIZE costs one extra, empty query.
            if (loaded < CHUNK_SIZE) return;
        }
    }

    /**
     * Returns the first String equal to value that this map has seen, adding value when it is new.
     * Null passes through and is not stored. For example, two rows with group News end up pointing
     * at the same instance.
     */
    public static String intern(String value, HashMap<String, String> strings) {
        if (value == null) return null;
        String existing = strings.get(value);
        if (existing != null) return existing;
        strings.put(value, value);
        return value;
    }

    /**
     * Reads by column position, so it depends on the exact column order of the SELECT in
     * loadItems, columns 0 to 12.
     */
    public static Channel readInternedItem(Cursor cursor, HashMap<String, String> strings) {
        Channel item = new Channel();
        item.key = cursor.getString(0);
        // playlist_id, group_name, logo, kind, category_override and series_title repeat
        // across many rows; equal values share one String instance.
        item.playlistId = intern(cursor.getString(1), strings);
        item.name = cursor.getString(2);
        item.groupName = intern(cursor.getString(3), strings);
        item.logoUrl = intern(cursor.getString(4), strings);
        item.streamUrl = cursor.getString(5);
        item.kind = intern(cursor.getString(6), strings);
        item.categoryOverride = intern(cursor.getString(7), strings);
        item.seriesTitle = intern(cursor.getString(8), strings);
        item.season = cursor.getInt(9);
        item.episode = cursor.getInt(10);
        item.durationMs = cursor.getLong(11);
        item.number = cursor.getInt(12);
        return item;
    }

    /**
     * Replaces the playlist and all its items without writing a sync outbox entry.
     */
    public void savePlaylist(Playlist playlist, ArrayList<Channel> items) {
        replacePlaylistItems(playlist, items, false);
    }

    /**
     * Returns unfinished history with a positive position and duration whose content_id is an item
     * or a cached series episode of a selected playlist, newest first, at most 50. Entries whose
     * content is gone or whose playlist is deselected are left out but not deleted.
     */
    public ArrayList<WatchProgress> getContinueWatching() {
        ArrayList<WatchProgress> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT h.* FROM history h WHERE h.completed=0 AND h.duration_ms>0 AND h.position_ms>0 AND (EXISTS (SELECT 1 FROM items i JOIN playlists p ON p.id=i.playlist_id WHERE i.id=h.content_id AND p.selected=1) OR EXISTS (SELECT 1 FROM catalog_episodes e JOIN playlists p ON p.id=e.playlist_id WHERE e.id=h.content_id AND p.selected=1)) ORDER BY h.last_played DESC LIMIT 50", null);
        try {
            while (cursor.moveToNext()) result.add(readHistoryEntry(cursor));
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Oldest change first by updated_at. Each entity appears at most once, because entity_key is
     * the primary key.
     */
    public ArrayList<OutboxEntry> getSyncOutbox() {
        ArrayList<OutboxEntry> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM sync_outbox ORDER BY updated_at", null);
        try {
            while (cursor.moveToNext()) {
                OutboxEntry item = new OutboxEntry();
                item.entityKey = cursor.getString(cursor.getColumnIndexOrThrow("entity_key"));
                item.entityType = cursor.getString(cursor.getColumnIndexOrThrow("entity_type"));
                item.entityId = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                item.action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
                item.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
                result.add(item);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Queues every non-managed playlist as upsert, every favorite as on and every history entry as
     * upsert. Because enqueueSync replaces by entity key, a pending entry for the same entity is
     * overwritten with the new action and time.
     */
    public void markAllDirty() {
        SQLiteDatabase db = getWritableDatabase();
        for (Playlist playlist : getAllPlaylists()) if (!playlist.managed) enqueueSync(db, "playlist", playlist.id, "upsert");
        for (String id : getFavoriteIds()) enqueueSync(db, "favorite", id, "on");
        ArrayList<WatchProgress> entries = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM history ORDER BY last_played DESC", null);
        try { while (cursor.moveToNext()) entries.add(readHistoryEntry(cursor)); } finally { cursor.close(); }
        for (WatchProgress entry : entries) enqueueSync(db, "history", entry.contentId, "upsert");
    }

    public void deleteOutboxEntry(OutboxEntry item) {
        // Deletes the row only if it still has the updated_at and action that were read. If
        // enqueueSync replaced it with a newer change after the outbox was read, that newer row
        // stays queued.
        getWritableDatabase().delete("sync_outbox", "entity_key=? AND updated_at=? AND action=?", new String[]{item.entityKey, Long.toString(item.updatedAt), item.action});
    }

    /**
     * Maps one history row by column name; completed is stored as 0 or 1.
     */
    public static WatchProgress readHistoryEntry(Cursor cursor) {
        WatchProgress entry = new WatchProgress(0);
        entry.contentId = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
        entry.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        entry.logo = cursor.getString(cursor.getColumnIndexOrThrow("logo"));
        entry.kind = cursor.getString(cursor.getColumnIndexOrThrow("kind"));
        entry.positionMs = cursor.getLong(cursor.getColumnIndexOrThrow("position_ms"));
        entry.durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms"));
        entry.lastPlayed = cursor.getLong(cursor.getColumnIndexOrThrow("last_played"));
        entry.completed = cursor.getInt(cursor.getColumnIndexOrThrow("completed")) != 0;
        return entry;
    }

    /**
     * Flips the stored state and queues the new one: on with an insert, off with a delete.
     * Repeated toggles before a sync leave a single outbox row that holds the last action.
     */
    public void toggleFavorite(String contentId) {
        boolean wasFavorite = isFavorite(contentId);
        boolean becomeFavorite = !wasFavorite;
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        if (becomeFavorite) {
            ContentValues values = new ContentValues();
            values.put("content_id", contentId);
            values.put("created_at", now > 0 ? now : System.currentTimeMillis());
            db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete("favorites", "content_id=?", new String[]{contentId});
        }
        enqueueSync(db, "favorite", contentId, becomeFavorite ? "on" : "off");
        bumpUserDataVersion();
    }

    /**
     * Records a play start for non-live items only. The replace resets position_ms and completed
     * to 0 even when an entry already existed, and it queues a history upsert.
     */
    public void addToHistory(Channel item) {
        if (item.isLive()) return;
        ContentValues values = new ContentValues();
        values.put("content_id", item.key);
        values.put("title", item.name);
        values.put("logo", item.logoUrl);
        // kind stores item.getType(), not the raw kind field.
        values.put("kind", item.getType());
        values.put("position_ms", 0);
        // durationMs carries duration_ms for items; negative values are stored as 0.
        values.put("duration_ms", Math.max(0L, item.durationMs));
        values.put("last_played", System.currentTimeMillis());
        values.put("completed", 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        enqueueSync(db, "history", item.key, "upsert");
        bumpUserDataVersion();
    }

    /**
     * Rewrites the metadata columns of an existing row. It does not touch content or managed, and
     * it queues nothing. itemVersion is bumped because selected and order_index decide what
     * getSelectedItems returns. A missing id updates no row.
     */
    public void updatePlaylist(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put("name", playlist.name);
        values.put("source_type", playlist.sourceType);
        values.put("source", playlist.source);
        values.put("selected", playlist.selected ? 1 : 0);
        values.put("order_index", playlist.orderIndex);
        values.put("updated_at", playlist.updatedAt);
        getWritableDatabase().update("playlists", values, "id=?", new String[]{playlist.id});
        bumpItemVersion();
    }

    public void deletePlaylistLocally(String id) {
        // Deletes without queueing any outbox entries.
        deletePlaylist(id, false);
    }

    /**
     * In one transaction, removes a playlist, its items, and the favorites and history rows that
     * point at its items. With enqueueSync, each such favorite is queued as off and each history
     * entry as delete before the rows go, and a non-managed playlist is queued as delete.
     */
    public void deletePlaylist(String id, boolean enqueueSync) {
        // Read before the transaction, because the row is gone by the time the playlist outbox
        // entry is decided.
        boolean managed = isManaged(id);
        SQLiteDatabase db = getWritableDatabase();
        // Bumped both before the transaction and in finally, so a getSelectedItems walk that
        // starts or ends during the delete sees a changed version.
        bumpItemVersion();
        db.beginTransactionNonExclusive();
        try {
            String[] args = new String[]{id};
            if (enqueueSync) {
                long now = System.currentTimeMillis();
                // Builds outbox rows straight from the join, using the same type:id entity_key
                // format as enqueueSync, so they replace any pending entry for that entity. now is
                // the single timestamp for all of them.
                db.execSQL("INSERT OR REPLACE INTO sync_outbox (entity_key,entity_type,entity_id,action,updated_at) SELECT 'favorite:'||f.content_id,'favorite',f.content_id,'off'," + now + " FROM favorites f JOIN items i ON i.id=f.content_id WHERE i.playlist_id=?", args);
                db.execSQL("INSERT OR REPLACE INTO sync_outbox (entity_key,entity_type,entity_id,action,updated_at) SELECT 'history:'||h.content_id,'history',h.content_id,'delete'," + now + " FROM history h JOIN items i ON i.id=h.content_id WHERE i.playlist_id=?", args);
            }
            // Only favorites and history for this playlist's items are removed; entries for cached
            // catalog episodes stay.
            db.execSQL("DELETE FROM favorites WHERE content_id IN (SELECT id FROM items WHERE playlist_id=?)", args);
            db.execSQL("DELETE FROM history WHERE content_id IN (SELECT id FROM items WHERE playlist_id=?)", args);
            // Explicit delete; with foreign keys on, the playlist delete below would also cascade
            // to these rows.
            db.delete("items", "playlist_id=?", new String[]{id});
            db.delete("playlists", "id=?", new String[]{id});
            if (enqueueSync && !managed) enqueueSync(db, "playlist", id, "delete");
            db.setTransactionSuccessful();
        } finally {
            // The version bumps that follow run even when the transaction rolls back.
            db.endTransaction();
            bumpItemVersion();
            bumpUserDataVersion();
        }
    }

    /**
     * Maps a playlist item with readItem by column name.
     */
    public Channel getItem(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM items WHERE id=?", new String[]{id});
        try {
            if (cursor.moveToFirst()) return readItem(cursor);
        } finally {
            cursor.close();
        }
        // Not a playlist item: look it up in the cached series episodes.
        return getEpisode(id);
    }

    /**
     * Returns null when the episode is not cached.
     */
    public Channel getEpisode(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM catalog_episodes WHERE id=?", new String[]{id});
        try {
            if (cursor.moveToFirst()) return readEpisode(cursor);
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Replaces every cached episode of this series in one transaction. Episode id is the table's
     * primary key, so an id already stored under another series moves to this one. key,
     * playlistId, name and streamUrl must be non-null, because bindString rejects null.
     */
    public void cacheSeries(String seriesId, String json, ArrayList<Channel> episodes) {
        // The series JSON with its fetched_at time and the episode rows commit together, and a
        // failed insert rolls all of them back. No version counter is bumped here.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("series_id", seriesId);
            values.put("json", json);
            values.put("fetched_at", System.currentTimeMillis());
            db.insertWithOnConflict("catalog_series_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.delete("catalog_episodes", "series_id=?", new String[]{seriesId});
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO catalog_episodes (id,series_id,playlist_id,title,logo,url,series_title,season,episode,duration_ms,order_index,group_name) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            try {
                for (Channel item : episodes) {
                    statement.bindString(1, item.key);
                    statement.bindString(2, seriesId);
                    statement.bindString(3, item.playlistId);
                    statement.bindString(4, item.name);
                    statement.bindString(5, item.logoUrl == null ? "" : item.logoUrl);
                    statement.bindString(6, item.streamUrl);
                    statement.bindString(7, item.seriesTitle == null ? "" : item.seriesTitle);
                    statement.bindLong(8, item.season);
                    statement.bindLong(9, item.episode);
                    statement.bindLong(10, item.durationMs);
                    // number is stored as order_index, the sort key of the catalog_episodes_series
                    // index.
                    statement.bindLong(11, item.number);
                    statement.bindString(12, item.groupName == null ? "" : item.groupName);
                    statement.executeInsert();
                }
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Episode rows have no kind or category_override columns, so kind is fixed to series and the
     * override to empty.
     */
    public static Channel readEpisode(Cursor cursor) {
        Channel item = new Channel();
        item.key = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        item.playlistId = cursor.getString(cursor.getColumnIndexOrThrow("playlist_id"));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        item.groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
        item.logoUrl = cursor.getString(cursor.getColumnIndexOrThrow("logo"));
        item.streamUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        item.kind = "series";
        item.categoryOverride = "";
        item.seriesTitle = cursor.getString(cursor.getColumnIndexOrThrow("series_title"));
        item.season = cursor.getInt(cursor.getColumnIndexOrThrow("season"));
        item.episode = cursor.getInt(cursor.getColumnIndexOrThrow("episode"));
        item.durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms"));
        item.number = cursor.getInt(cursor.getColumnIndexOrThrow("order_index"));
        return item;
    }

    /**
     * Stores catalog categories as items of the playlist catalog:sourceId. Categories in
     * clearedIds lose their items and their category row. Each listed category has its items
     * replaced and its hash and position upserted. With foreign keys on, a playlists row with that
     * id must already exist, or the item inserts fail with a constraint error.
     */
    public void saveCategories(String sourceId, ArrayList<CatalogCategory> categories, ArrayList<String> clearedIds) {
        // Nothing to write: returns before any version bump.
        if (categories.isEmpty() && clearedIds.isEmpty()) return;
        // For example, sourceId abc gives playlist_id catalog:abc.
        String playlistId = "catalog:".concat(sourceId);
        SQLiteDatabase db = getWritableDatabase();
        bumpItemVersion();
        db.beginTransactionNonExclusive();
        try {
            for (String categoryId : clearedIds) {
                db.delete("items", "playlist_id=? AND category_id=?", new String[]{playlistId, categoryId});
                db.delete("catalog_categories", "source_id=? AND category_id=?", new String[]{sourceId, categoryId});
            }
            // category_override is written as the literal '', so catalog items carry no override,
            // and the playlistId built above is used instead of item.playlistId.
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO items (id,playlist_id,title,group_name,logo,url,kind,category_override,series_title,season,episode,duration_ms,order_index,category_id) VALUES (?,?,?,?,?,?,?,'',?,?,?,?,?,?)");
            try {
                for (CatalogCategory category : categories) {
                    // Each listed category is replaced wholesale: its old items are deleted before
                    // its new ones are written.
                    db.delete("items", "playlist_id=? AND category_id=?", new String[]{playlistId, category.categoryId});
                    for (Channel item : (ArrayList<Channel>) category.items) {
                        // bindString throws on null, so key, name, groupName, logoUrl, streamUrl
                        // and kind must be set; only seriesTitle falls back to ''.
                        statement.bindString(1, item.key);
                        statement.bindString(2, playlistId);
                        statement.bindString(3, item.name);
                        statement.bindString(4, item.groupName);
                        statement.bindString(5, item.logoUrl);
                        statement.bindString(6, item.streamUrl);
                        statement.bindString(7, item.kind);
                        statement.bindString(8, item.seriesTitle == null ? "" : item.seriesTitle);
                        statement.bindLong(9, item.season);
                        statement.bindLong(10, item.episode);
                        statement.bindLong(11, item.durationMs);
                        // number becomes order_index, which getSelectedItems uses to order and
                        // merge items.
                        statement.bindLong(12, item.number);
                        statement.bindString(13, category.categoryId);
                        statement.executeInsert();
                    }
                    ContentValues values = new ContentValues();
                    values.put("source_id", sourceId);
                    values.put("category_id", category.categoryId);
                    values.put("hash", category.hash);
                    values.put("position", category.position);
                    db.insertWithOnConflict("catalog_categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } finally {
                statement.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            bumpItemVersion();
            bumpUserDataVersion();
        }
    }

    /**
     * Maps source_id, a newline and category_id to hash|position. For example, source s, category
     * 7, hash ab and position 3 give the key s, newline, 7 and the value ab|3, so one string
     * comparison checks both hash and position.
     */
    public HashMap<String, String> getCategoryHashes() {
        HashMap<String, String> result = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT source_id, category_id, hash, position FROM catalog_categories", null);
        try {
            while (cursor.moveToNext()) result.put(cursor.getString(0) + "\n" + cursor.getString(1), cursor.getString(2) + "|" + cursor.getInt(3));
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override public synchronized void close() {
        // The shared instance stays open.
        if (keepOpen) return;
        // Instances not built by getInstance close normally.
        super.close();
    }

    /**
     * Maps an items row by column name, so it works with SELECT * from items; category_id is not
     * read.
     */
    public static Channel readItem(Cursor cursor) {
        Channel item = new Channel();
        item.key = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        item.playlistId = cursor.getString(cursor.getColumnIndexOrThrow("playlist_id"));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        item.groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
        item.logoUrl = cursor.getString(cursor.getColumnIndexOrThrow("logo"));
        item.streamUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        item.kind = cursor.getString(cursor.getColumnIndexOrThrow("kind"));
        item.categoryOverride = cursor.getString(cursor.getColumnIndexOrThrow("category_override"));
        item.seriesTitle = cursor.getString(cursor.getColumnIndexOrThrow("series_title"));
        item.season = cursor.getInt(cursor.getColumnIndexOrThrow("season"));
        item.episode = cursor.getInt(cursor.getColumnIndexOrThrow("episode"));
        item.durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms"));
        item.number = cursor.getInt(cursor.getColumnIndexOrThrow("order_index"));
        return item;
    }

    public static void bumpUserDataVersion() {
        userDataVersion.incrementAndGet();
    }

    public static void bumpItemVersion() {
        itemVersion.incrementAndGet();
    }

    /**
     * Upserts the playlist row and rewrites all its items in one transaction. Existing category
     * overrides are read first, keyed by item id, and copied onto incoming items with the same
     * key, so a stored override survives a reload. The passed Channel objects are changed in
     * place. With syncChanges, a non-managed playlist is queued as upsert.
     */
    public void replacePlaylistItems(Playlist playlist, ArrayList<Channel> items, boolean syncChanges) {
        SQLiteDatabase db = getWritableDatabase();
        // Bumped before and after, as in deletePlaylist, so an overlapping getSelectedItems walk
        // notices.
        bumpItemVersion();
        db.beginTransactionNonExclusive();
        try {
            HashMap<String, String> overrides = new HashMap<>();
            // Must run before the delete below, which removes the rows that hold these overrides.
            Cursor cursor = db.rawQuery("SELECT id, category_override FROM items WHERE playlist_id=? AND category_override!=''", new String[]{playlist.id});
            try {
                while (cursor.moveToNext()) {
                    String value = cursor.getString(1);
                    if (value != null && !value.isEmpty()) overrides.put(cursor.getString(0), value);
                }
            } finally {
                cursor.close();
            }

            ContentValues playlistValues = new ContentValues();
            playlistValues.put("id", playlist.id);
            playlistValues.put("name", playlist.name);
            playlistValues.put("source_type", playlist.sourceType);
            // source falls back to ''. name, source_type and content have no fallback and must be
            // non-null for their NOT NULL columns.
            playlistValues.put("source", playlist.source == null ? "" : playlist.source);
            playlistValues.put("content", playlist.content);
            playlistValues.put("selected", playlist.selected ? 1 : 0);
            playlistValues.put("order_index", playlist.orderIndex);
            playlistValues.put("updated_at", playlist.updatedAt);
            playlistValues.put("managed", playlist.managed ? 1 : 0);
            db.insertWithOnConflict("playlists", null, playlistValues, SQLiteDatabase.CONFLICT_REPLACE);
            // All old items go, so only the incoming list remains afterwards.
            db.delete("items", "playlist_id=?", new String[]{playlist.id});
            // category_id is not listed, so these rows take the default ''. Each item's
            // playlistId is stored as its playlist_id. Because id is the table-wide primary
            // key, INSERT OR REPLACE lets a later item with an existing key replace the earlier
            // row, even one under another playlist.
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO items (id,playlist_id,title,group_name,logo,url,kind,category_override,series_title,season,episode,duration_ms,order_index) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
            try {
                for (Channel item : items) {
                    // An interrupt aborts mid-write by throwing. setTransactionSuccessful is never
                    // reached, so endTransaction rolls back and the old items stay.
                    if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                    String override = overrides.get(item.key);
                    // A stored override wins over the incoming item's own value.
                    if (override != null) item.categoryOverride = override;
                    statement.bindString(1, item.key);
                    statement.bindString(2, item.playlistId);
                    statement.bindString(3, item.name);
                    statement.bindString(4, item.groupName);
                    statement.bindString(5, item.logoUrl);
                    statement.bindString(6, item.streamUrl);
                    statement.bindString(7, item.kind);
                    statement.bindString(8, item.categoryOverride == null ? "" : item.categoryOverride);
                    statement.bindString(9, item.seriesTitle == null ? "" : item.seriesTitle);
                    statement.bindLong(10, item.season);
                    statement.bindLong(11, item.episode);
                    statement.bindLong(12, item.durationMs);
                    statement.bindLong(13, item.number);
                    statement.executeInsert();
                }
            } finally {
                statement.close();
            }
            // Queued inside the transaction, so the outbox row commits or rolls back together with
            // the items.
            if (syncChanges && !playlist.managed) enqueueSync(db, "playlist", playlist.id, "upsert");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Same effect as bumpItemVersion; it runs even on rollback or cancellation.
            itemVersion.incrementAndGet();
            bumpUserDataVersion();
        }
    }

    /**
     * Makes local favorites match the remote map, except entries with a pending local change.
     * Every favorite not named in the outbox is deleted. Then each remote id without a pending
     * entry is inserted with its time, or with the current time when the value is null.
     */
    public void replaceFavorites(HashMap<String, Long> remote) {
        HashSet<String> before = getFavoriteIds();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Favorites with pending local changes are kept as they are.
            db.delete("favorites", "content_id NOT IN (SELECT entity_id FROM sync_outbox WHERE entity_type='favorite')", null);
            for (Map.Entry<String, Long> favorite : remote.entrySet()) {
                // A pending entry of either action protects the row: a pending on keeps the local
                // favorite, and a pending off keeps it absent, whatever the remote map holds.
                if (hasPendingSync("favorite", favorite.getKey())) continue;
                ContentValues values = new ContentValues();
                values.put("content_id", favorite.getKey());
                values.put("created_at", favorite.getValue() == null ? System.currentTimeMillis() : favorite.getValue());
                db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Bumps only when the set of ids changed; new created_at values alone do not bump. For
        // example, before {a,b} and remote {a,b} with new times gives no bump.
        if (!before.equals(getFavoriteIds())) bumpUserDataVersion();
    }

    public void deleteHistory(String id) {
        // No outbox entry is written, and the counter moves only if a row was removed.
        if (getWritableDatabase().delete("history", "content_id=?", new String[]{id}) > 0) bumpUserDataVersion();
    }

    /**
     * Writes one history entry unless the stored one has a later last_played; an equal last_played
     * overwrites. Negative position and duration are stored as 0, and null text as ''. No outbox
     * entry is written.
     */
    public void upsertHistory(WatchProgress entry) {
        ContentValues values = new ContentValues();
        values.put("content_id", entry.contentId);
        values.put("title", entry.title == null ? "" : entry.title);
        values.put("logo", entry.logo == null ? "" : entry.logo);
        values.put("kind", entry.kind == null ? "" : entry.kind);
        values.put("position_ms", Math.max(0L, entry.positionMs));
        values.put("duration_ms", Math.max(0L, entry.durationMs));
        values.put("last_played", entry.lastPlayed);
        values.put("completed", entry.completed ? 1 : 0);

        // Older progress never overwrites newer.
        WatchProgress current = getHistoryEntry(entry.contentId);
        // For example, with 2000 stored, an incoming 1500 returns without writing, while an
        // incoming 2000 or 2500 writes.
        if (current != null && entry.lastPlayed < current.lastPlayed) return;
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // current was read before the write, so this compares the old row against the new values,
        // and userDataVersion moves only on a real change.
        boolean unchanged = current != null && current.positionMs == Math.max(0L, entry.positionMs) && current.durationMs == Math.max(0L, entry.durationMs) && current.lastPlayed == entry.lastPlayed && current.completed == entry.completed && (current.title == null ? "" : current.title).equals(entry.title == null ? "" : entry.title) && (current.logo == null ? "" : current.logo).equals(entry.logo == null ? "" : entry.logo);
        if (!unchanged) bumpUserDataVersion();
    }

    public WatchProgress getHistoryEntry(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM history WHERE content_id=?", new String[]{id});
        try { return cursor.moveToFirst() ? readHistoryEntry(cursor) : null; } finally { cursor.close(); }
    }

    public boolean isFavorite(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM favorites WHERE content_id=?", new String[]{id});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public HashSet<String> getFavoriteIds() {
        HashSet<String> result = new HashSet<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT content_id FROM favorites", null);
        try { while (cursor.moveToNext()) result.add(cursor.getString(0)); } finally { cursor.close(); }
        return result;
    }

    /**
     * Returns false both for an unmanaged playlist and for an unknown id.
     */
    public boolean isManaged(String playlistId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT managed FROM playlists WHERE id=?", new String[]{playlistId});
        try { return cursor.moveToFirst() && cursor.getInt(0) != 0; } finally { cursor.close(); }
    }

    public boolean hasPendingSync(String entityType, String entityId) {
        // Checks the type:id entity_key that enqueueSync builds, so any pending action counts.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM sync_outbox WHERE entity_key=?", new String[]{entityType + ":" + entityId});
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    /**
     * One row per entity: the key type:id is the primary key, so CONFLICT_REPLACE overwrites an
     * older pending change with this action and time. For example, favorite x queued as on and
     * then off leaves one row, favorite:x, with action off. Writing through the given db lets
     * callers inside a transaction commit the entry with their other changes.
     */
    public static void enqueueSync(SQLiteDatabase db, String entityType, String entityId, String action) {
        ContentValues values = new ContentValues();
        values.put("entity_key", entityType + ":" + entityId);
        values.put("entity_type", entityType);
        values.put("entity_id", entityId);
        values.put("action", action);
        values.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict("sync_outbox", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
