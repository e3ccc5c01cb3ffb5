/*
 * Exercises the catalogue store end to end: each test parses M3U text with PlaylistParser, stores
 * it with replacePlaylistItems, and reads it back as items, sections, favourites, history or sync
 * rows. emptyStore runs before and after each test, so every test starts from a new database file
 * and a new CatalogDatabase singleton. sectionOf checks that each item falls into exactly one
 * section and also into "home". outbox flattens the sync outbox into a map from entity key to
 * action, so assertions read the last action queued for a key.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An M3U list parsed by PlaylistParser and stored with CatalogDatabase the way the app imports it,
 * then read back as the main screen does: sections, categories, favourites, history and the sync
 * outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogStoreTest {
    /**
     * The five sections an item can belong to; sectionOf returns null if an item matches none of
     * them.
     */
    static final String[] SECTIONS = {"live", "movie", "series", "kids", "other"};

    /**
     * The list covers a byte-order mark, CRLF and LF line ends, an #EXTVLCOPT line between #EXTINF
     * and its URL, an entry with no group-title, episodes out of order and a URL with no #EXTINF.
     * Eight URLs give the seven items the tests expect.
     */
    static final String M3U = "\uFEFF#EXTM3U\r\n"
            + "#EXTINF:-1 tvg-id=\"Globo.br\" tvg-logo=\"http://logos/globo.png\" group-title=\"Canais | Abertos\",Globo HD\r\n"
            + "http://srv/live/globo.m3u8\r\n"
            + "#EXTINF:-1 group-title=\"Canais | Esportes\",SporTV\n"
            + "#EXTVLCOPT:http-user-agent=VLC\n"
            + "http://srv/live/sportv.ts\n"
            + "#EXTINF:7200 group-title=\"Filmes | Ação\",Duro de Matar (1988)\n"
            + "http://srv/movie/duro.mp4\n"
            + "#EXTINF:-1 group-title=\"Séries | Drama\",Dark S01E02\n"
            + "http://srv/series/dark-2.mkv\n"
            + "#EXTINF:-1 group-title=\"Séries | Drama\",Dark S01E01\n"
            + "http://srv/series/dark-1.mkv\n"
            + "#EXTINF:-1 group-title=\"Desenhos\",Peppa Pig\n"
            + "http://srv/videos/peppa.mp4\n"
            + "#EXTINF:-1,Show da Noite\n"
            + "http://srv/videos/show.mp4\n"
            + "http://srv/orphan-url-without-extinf.mp4\n";

    /** Robolectric keeps the app's files and statics between tests: each test starts empty. */
    @Before
    @After
    public void emptyStore() {
        CatalogDatabase db = CatalogDatabase.instance;
        if (db != null) {
            // keepOpen is cleared first so close can release the database. The instance is then
            // nulled, so the next store() call opens a fresh database over the deleted file.
            db.keepOpen = false;
            db.close();
        }
        CatalogDatabase.instance = null;
        RuntimeEnvironment.getApplication().deleteDatabase("orbit-tv.db");
    }

    static CatalogDatabase store() {
        return CatalogDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** As the app imports a list: parse, then replacePlaylistItems with sync. */
    static Playlist importList(String id, String text, boolean managed) {
        ArrayList<Channel> items = PlaylistParser.parsePlaylist(id, text);
        Playlist playlist = new Playlist(0);
        playlist.id = id;
        playlist.name = "Minha lista";
        playlist.sourceType = "url";
        playlist.source = "http://srv/lista.m3u";
        playlist.content = text;
        playlist.selected = true;
        playlist.managed = managed;
        // Places the new list after every stored list: the first import gets index 0.
        playlist.orderIndex = store().getAllPlaylists().size();
        playlist.updatedAt = System.currentTimeMillis();
        // Passing true queues a playlist sync row, which the first test reads as "upsert".
        store().replacePlaylistItems(playlist, items, true);
        return playlist;
    }

    /**
     * Returns the first item with that name; the AssertionError names the missing item when the
     * lookup fails.
     */
    static Channel byName(List<Channel> items, String name) {
        for (Channel item : items) if (item.name.equals(name)) return item;
        throw new AssertionError("sem item " + name);
    }

    static String sectionOf(Channel item) {
        String found = null;
        for (String section : SECTIONS) {
            if (ChannelCategories.matchesCategory(section, item)) {
                // Fails as soon as a second section also matches, which enforces one section per
                // item.
                assertNull("two sections for " + item.name, found);
                found = section;
            }
        }
        assertTrue(ChannelCategories.matchesCategory("home", item));
        return found;
    }

    static Map<String, String> outbox() {
        Map<String, String> rows = new HashMap<>();
        // Keyed by entity key, so when several rows share a key the one read last replaces the
        // others in the map.
        for (OutboxEntry row : store().getSyncOutbox()) rows.put(row.entityKey, row.action);
        return rows;
    }

    @Test
    public void importedListLandsInSectionsAndCategories() {
        importList("p1", M3U, false);

        ArrayList<Channel> items = store().getSelectedItems();
        // The URL without #EXTINF is not counted among the seven items.
        assertEquals(7, items.size());
        Channel globo = byName(items, "Globo HD");
        Channel sportv = byName(items, "SporTV");
        Channel movie = byName(items, "Duro de Matar (1988)");
        Channel ep2 = byName(items, "Dark S01E02");
        Channel ep1 = byName(items, "Dark S01E01");
        Channel kids = byName(items, "Peppa Pig");
        Channel other = byName(items, "Show da Noite");

        assertEquals("live", sectionOf(globo));
        assertEquals("movie", sectionOf(movie));
        assertEquals("series", sectionOf(ep2));
        assertEquals("kids", sectionOf(kids));
        assertEquals("other", sectionOf(other));
        assertTrue(kids.kids);
        assertFalse(globo.kids);

        // Live items are numbered 1..n; the others keep their place in the list.
        assertEquals(1, globo.number);
        assertEquals(2, sportv.number);
        assertEquals(2, movie.number);
        // #EXTINF duration is in seconds: 7200 becomes 7,200,000 ms, and -1 becomes 0.
        assertEquals(7200000L, movie.durationMs);
        assertEquals(0L, globo.durationMs);
        assertEquals("http://logos/globo.png", globo.logoUrl);
        assertEquals("http://srv/live/globo.m3u8", globo.streamUrl);
        // "S01E02" is stored as season 0 and episode 1: both numbers come out one lower than in
        // the name.
        assertEquals("Dark", ep2.seriesTitle);
        assertEquals(0, ep2.season);
        assertEquals(1, ep2.episode);

        // Categories: the raw group-title, shown without its section prefix.
        assertEquals("Abertos", ChannelCategories.cleanCategoryName(globo.groupName));
        // An entry without group-title is put in "Sem categoria".
        assertEquals("Sem categoria", other.groupName);

        // The search key: name, group and series title without accents, plus the live number.
        assertEquals("globo hd canais | abertos 001", globo.searchKey);
        assertEquals("dark s01e02 series | drama dark", ep2.searchKey);

        // Keys: list id plus a hash of the identity; episodes of one series differ.
        assertTrue(globo.key.matches("p1:[0-9a-f]{32}"));
        assertNotEquals(ep1.key, ep2.key);
        // Parsing the same text again gives the same key, which is what lets a reload keep
        // per-item data.
        assertEquals(globo.key, PlaylistParser.parsePlaylist("p1", M3U).get(0).key);

        Playlist saved = store().getAllPlaylists().get(0);
        assertEquals(7, saved.itemCount);
        // The M3U text is kept (SQLite drops a leading byte-order mark).
        assertEquals(M3U.substring(1), store().getPlaylistWithContent("p1").content);
        assertEquals("upsert", outbox().get("playlist:p1"));

        // A disabled list leaves the catalogue.
        saved.selected = false;
        store().updatePlaylist(saved);
        assertTrue(store().getSelectedItems().isEmpty());
    }

    @Test
    public void reloadKeepsCategoryOverrideOfItemsStillPresent() {
        importList("p1", M3U, false);
        Channel show = byName(store().getSelectedItems(), "Show da Noite");
        Channel kids = byName(store().getSelectedItems(), "Peppa Pig");
        // "Corrigir categoria", as the main screen stores it.
        for (String key : new String[]{show.key, kids.key}) {
            // Writes the override straight into the items table, whose id column holds the item
            // key.
            ContentValues values = new ContentValues();
            values.put("category_override", "movie");
            store().getWritableDatabase().update("items", values, "id=?", new String[]{key});
        }
        assertEquals("movie", sectionOf(byName(store().getSelectedItems(), "Show da Noite")));

        // The reloaded list drops Peppa Pig and adds a channel.
        String reloaded = M3U.replace("#EXTINF:-1 group-title=\"Desenhos\",Peppa Pig\nhttp://srv/videos/peppa.mp4\n", "")
                + "#EXTINF:-1 group-title=\"Canais | Notícias\",GloboNews\nhttp://srv/live/gnews.m3u8\n";
        ArrayList<Channel> items = PlaylistParser.parsePlaylist("p1", reloaded);
        store().replacePlaylistItems(store().getPlaylistWithContent("p1"), items, false);

        ArrayList<Channel> after = store().getSelectedItems();
        assertEquals(7, after.size());
        Channel showAfter = byName(after, "Show da Noite");
        assertEquals(show.key, showAfter.key);
        assertEquals("movie", showAfter.categoryOverride);
        assertEquals("movie", sectionOf(showAfter));
        // GloboNews is the third live channel, so it gets number 3.
        assertEquals(3, byName(after, "GloboNews").number);

        // Peppa Pig comes back without the override it had.
        store().replacePlaylistItems(store().getPlaylistWithContent("p1"), PlaylistParser.parsePlaylist("p1", M3U), false);
        assertEquals("kids", sectionOf(byName(store().getSelectedItems(), "Peppa Pig")));
        assertEquals("", byName(store().getSelectedItems(), "Peppa Pig").categoryOverride);

        // A server-managed list never queues a playlist row.
        importList("starter:1", M3U.replace("Globo HD", "Globo SD"), true);
        assertFalse(outbox().containsKey("playlist:starter:1"));
        // Deleting the managed list also queues no playlist row.
        store().deletePlaylist("starter:1", true);
        assertFalse(outbox().containsKey("playlist:starter:1"));
    }

    @Test
    public void favouritesToggleAndQueueOneSyncRowEach() {
        importList("p1", M3U, false);
        ArrayList<Channel> items = store().getSelectedItems();
        String globo = byName(items, "Globo HD").key;
        String movie = byName(items, "Duro de Matar (1988)").key;

        store().toggleFavorite(globo);
        store().toggleFavorite(movie);
        assertEquals(2, store().getFavoriteIds().size());
        assertTrue(store().isFavorite(globo));
        assertEquals("on", outbox().get("favorite:" + globo));

        // A second toggle removes the favourite, and the outbox map then shows "off" for that key.
        store().toggleFavorite(globo);
        assertFalse(store().isFavorite(globo));
        assertEquals("off", outbox().get("favorite:" + globo));
        assertTrue(store().hasPendingSync("favorite", globo));

        // Rows sent to the server are removed; a re-queue after the read survives.
        for (OutboxEntry row : store().getSyncOutbox()) store().deleteOutboxEntry(row);
        assertTrue(outbox().isEmpty());
        // Only the playlist and the still-favourite movie are queued again; the Globo favourite
        // was switched off, so two rows in total.
        store().markAllDirty();
        assertEquals("upsert", outbox().get("playlist:p1"));
        assertEquals("on", outbox().get("favorite:" + movie));
        assertEquals(2, outbox().size());

        // The server's favourites replace the local ones, except those with a pending change.
        HashMap<String, Long> remote = new HashMap<>();
        remote.put(globo, 1L);
        // The movie is kept although the server lacks it, because its "on" row is still pending;
        // once the outbox is cleared the same replace drops it.
        store().replaceFavorites(remote);
        assertEquals(new HashSet<>(Arrays.asList(globo, movie)), store().getFavoriteIds());
        for (OutboxEntry row : store().getSyncOutbox()) store().deleteOutboxEntry(row);
        store().replaceFavorites(remote);
        assertEquals(Collections.singleton(globo), store().getFavoriteIds());

        // Deleting the list takes its favourites off and tells the server.
        store().addToHistory(byName(items, "Duro de Matar (1988)"));
        store().deletePlaylist("p1", true);
        assertTrue(store().getFavoriteIds().isEmpty());
        assertNull(store().getHistoryEntry(movie));
        Map<String, String> rows = outbox();
        assertEquals("off", rows.get("favorite:" + globo));
        assertEquals("delete", rows.get("history:" + movie));
        assertEquals("delete", rows.get("playlist:p1"));
    }

    @Test
    public void historyKeepsNewestProgressAndFeedsContinueWatching() {
        Playlist list = importList("p1", M3U, false);
        ArrayList<Channel> items = store().getSelectedItems();
        Channel live = byName(items, "Globo HD");
        Channel movie = byName(items, "Duro de Matar (1988)");
        Channel episode = byName(items, "Dark S01E01");

        // Live channels get no history row and queue no history sync.
        store().addToHistory(live);
        assertNull(store().getHistoryEntry(live.key));
        assertFalse(store().hasPendingSync("history", live.key));

        store().addToHistory(movie);
        WatchProgress started = store().getHistoryEntry(movie.key);
        assertEquals(0L, started.positionMs);
        // The history row takes its duration and kind from the parsed item, so a just-started
        // movie already has 7,200,000 ms.
        assertEquals(7200000L, started.durationMs);
        assertEquals("movie", started.kind);
        assertEquals("upsert", outbox().get("history:" + movie.key));
        // No progress yet: nothing to continue.
        assertTrue(store().getContinueWatching().isEmpty());

        long now = System.currentTimeMillis();
        // The second write has an older lastPlayed (now − 60000 against now + 1000), so it does
        // not replace the saved 600,000 ms.
        store().upsertHistory(progress(movie, 600000L, 7200000L, now + 1000, false));
        store().upsertHistory(progress(movie, 5000L, 7200000L, now - 60000, false));
        assertEquals(600000L, store().getHistoryEntry(movie.key).positionMs);
        store().upsertHistory(progress(episode, 30000L, 2700000L, now + 2000, false));

        // Rows come newest first: the episode at now + 2000 before the movie at now + 1000.
        ArrayList<WatchProgress> rows = store().getContinueWatching();
        assertEquals(2, rows.size());
        assertEquals(episode.key, rows.get(0).contentId);
        assertEquals(movie.key, rows.get(1).contentId);
        assertEquals(600000L, rows.get(1).positionMs);

        // Finished items, gone items and disabled lists leave the row.
        store().upsertHistory(progress(episode, 2700000L, 2700000L, now + 3000, true));
        store().upsertHistory(progress("p1:gone", 1000L, 2000L, now + 4000));
        assertEquals(1, store().getContinueWatching().size());
        // Disabling the list removes its items from the catalogue, and with them the last row.
        list.selected = false;
        store().updatePlaylist(list);
        assertTrue(store().getContinueWatching().isEmpty());

        store().deleteHistory(movie.key);
        assertNull(store().getHistoryEntry(movie.key));
    }

    /**
     * Fills the display fields and kind from a parsed item; the overload below builds rows for
     * keys with no item.
     */
    static WatchProgress progress(Channel item, long position, long duration, long lastPlayed, boolean completed) {
        WatchProgress entry = progress(item.key, position, duration, lastPlayed);
        entry.title = item.name;
        entry.logo = item.logoUrl;
        entry.kind = item.getType();
        entry.completed = completed;
        return entry;
    }

    static WatchProgress progress(String id, long position, long duration, long lastPlayed) {
        // Title, logo, kind and completed stay at their defaults, as for an item that no longer
        // exists.
        WatchProgress entry = new WatchProgress();
        entry.contentId = id;
        entry.positionMs = position;
        entry.durationMs = duration;
        entry.lastPlayed = lastPlayed;
        return entry;
    }
}
