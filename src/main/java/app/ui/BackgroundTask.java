/*
 * Does database and network work for MainActivity or SeriesActivity, selected by kind. Kind 0
 * stores a playlist's selected flag, queues a sync for playlists not marked managed, bumps the
 * catalog versions and asks the activity to refresh. Any other kind loads a series: it checks the
 * local cache, refetches when forced or stale, reads the stored episodes with their watch progress
 * and the favorite flag, and posts it all to SeriesLoadTask. What target and flag mean depends on
 * kind.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final Activity activity;
    /**
     * A Playlist for kind 0 and a series id String otherwise; the casts in run throw for any other
     * type.
     */
    public final Object target;
    /**
     * The new selected state for kind 0, and the force-refresh switch for series loads.
     */
    public final boolean flag;

    public BackgroundTask(Activity activity, Object target, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.flag = flag;
    }

    public final int kind;

    @Override
    public final void run() {
        Object target = this.target;
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                final CatalogDatabase catalogDatabase = mainActivity.store;
                Playlist playlist = (Playlist) target;
                boolean selected = this.flag;
                // Managed playlists only get the selected column changed; others also get a new
                // updated_at and an upsert entry in the sync queue on the same database.
                boolean isManaged = catalogDatabase.isManaged(playlist.id);
                ContentValues contentValues = new ContentValues();
                contentValues.put("selected", selected ? 1 : 0);
                if (!isManaged) {
                    contentValues.put("updated_at", System.currentTimeMillis());
                }
                SQLiteDatabase db = catalogDatabase.getWritableDatabase();
                db.update("playlists", contentValues, "id=?", new String[]{playlist.id});
                if (!isManaged) {
                    CatalogDatabase.enqueueSync(db, "playlist", playlist.id, "upsert");
                }
                // Both version counters are bumped whether or not the playlist is managed.
                CatalogDatabase.bumpItemVersion();
                CatalogDatabase.bumpUserDataVersion();
                mainActivity.scheduleRefresh(false);
                // The database update runs on this thread; only the follow-up action 2 is posted
                // to the UI thread.
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 2));
                return;
            default:
                SeriesActivity seriesActivity = (SeriesActivity) activity;
                String seriesId = (String) target;
                boolean forceRefresh = this.flag;
                Cursor cacheCursor = seriesActivity.catalog.getReadableDatabase().rawQuery("SELECT json, fetched_at FROM catalog_series_cache WHERE series_id=?", new String[]{seriesId});
                String[] cached;
                try {
                    // Holds the cached JSON and its fetch time as text, or null when the series
                    // has no cache row.
                    cached = cacheCursor.moveToFirst() ? new String[]{cacheCursor.getString(0), Long.toString(cacheCursor.getLong(1))} : null;
                } catch (Throwable error) {
                    // Closes the cursor on failure and attaches any close error as suppressed, as
                    // try-with-resources would.
                    if (cacheCursor != null) {
                        try {
                            cacheCursor.close();
                        } catch (Throwable suppressed) {
                            error.addSuppressed(suppressed);
                        }
                    }
                    throw error;
                }
                cacheCursor.close();
                // Cached series data is considered fresh for six hours.
                boolean fresh = cached != null && System.currentTimeMillis() - Long.parseLong(cached[1]) < 21600000;
                String json;
                if (cached == null) {
                    json = null;
                } else {
                    json = cached[0];
                }
                String errorMessage;
                // A failed fetch leaves json at the cached copy, if any, so the old episodes are
                // still delivered along with the error message.
                if (forceRefresh || !fresh) {
                    try {
                        JSONObject response = new ApiClient(seriesActivity.getApplicationContext()).request("GET", "/api/catalog/series?src=" + ApiClient.urlEncode(seriesActivity.sourceId) + "&id=" + ApiClient.urlEncode(seriesId), null, true, true);
                        ArrayList episodes = seriesActivity.parseEpisodes(response);
                        // The JSON is replaced only after parseEpisodes succeeds, so a response
                        // that fails to parse leaves the cached copy.
                        json = response.toString();
                        seriesActivity.catalog.cacheSeries(seriesId, json, episodes);
                        errorMessage = null;
                    } catch (Exception e) {
                        errorMessage = e.getMessage() == null ? "Não foi possível carregar os episódios." : e.getMessage();
                    }
                } else {
                    errorMessage = null;
                }
                ArrayList storedEpisodes;
                // With no JSON, cached or fetched, the episode table isn't read and an empty list
                // is delivered.
                if (json == null) {
                    storedEpisodes = new ArrayList<>();
                } else {
                    storedEpisodes = new ArrayList<>();
                    // Episodes are read back from catalog_episodes in order_index order rather
                    // than taken from the list parseEpisodes returned.
                    Cursor episodeCursor = seriesActivity.catalog.getReadableDatabase().rawQuery("SELECT * FROM catalog_episodes WHERE series_id=? ORDER BY order_index", new String[]{seriesId});
                    try {
                        while (episodeCursor.moveToNext()) {
                            storedEpisodes.add(CatalogDatabase.readEpisode(episodeCursor));
                        }
                    } catch (Throwable error) {
                        if (episodeCursor != null) {
                            try {
                                episodeCursor.close();
                            } catch (Throwable suppressed) {
                                error.addSuppressed(suppressed);
                            }
                        }
                        throw error;
                    }
                    episodeCursor.close();
                }
                HashMap progressByKey = new HashMap();
                // Only episodes with a history entry get a map entry, keyed by the episode key.
                for (Channel channel : (ArrayList<Channel>) storedEpisodes) {
                    WatchProgress progress = seriesActivity.catalog.getHistoryEntry(channel.key);
                    if (progress != null) {
                        progressByKey.put(channel.key, progress);
                    }
                }
                boolean favorite = seriesActivity.catalog.isFavorite(seriesId);
                // errorMessage is null when the cache was used or the fetch succeeded.
                BackgroundExecutor.post(new SeriesLoadTask(seriesActivity, progressByKey, favorite, json, errorMessage, storedEpisodes));
                return;
        }
    }
}
