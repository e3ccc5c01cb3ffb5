/*
 * Background job for PlayerActivity. Mode 0 adds the item to the watch history; any other mode
 * looks up the episode that follows the item and posts it back. The lookup first asks the catalog
 * tables for the next episode of the same series. Only when the item is not a catalog episode does
 * it search the selected playlist's items by season and episode number. The result, which may be
 * null, goes to TaskRunnable mode 10 together with the original item.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lorvevo.m3uplayer.PlayerActivity;

public final class NextEpisodeLoader implements Runnable {
    public final Channel item;

    public final int mode;
    public final PlayerActivity activity;

    public NextEpisodeLoader(PlayerActivity activity, Channel item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.activity.repository.addToHistory(this.item);
                return;
            default:
                PlayerActivity activity = this.activity;
                CatalogDatabase repository = activity.repository;
                repository.getClass();
                Channel item = this.item;
                Channel next = null;
                // Every path that settles next leaves this labelled block with break lookup, so
                // all paths end at the single post below.
                lookup:
                {
                    // A null item, or one without a series title, skips both lookups and posts
                    // null.
                    if (item != null) {
                        String seriesTitle = item.seriesTitle;
                        if (seriesTitle != null && !seriesTitle.isEmpty()) {
                            SQLiteDatabase database = repository.getReadableDatabase();
                            String[] keyArgs = new String[]{item.key};
                            // The self-join finds the current episode by id and returns the
                            // episode with the smallest order_index above it in the same series.
                            // The last episode of a series therefore yields no row.
                            Cursor cursor = database.rawQuery("SELECT n.* FROM catalog_episodes c JOIN catalog_episodes n ON n.series_id=c.series_id AND n.order_index>c.order_index WHERE c.id=? ORDER BY n.order_index LIMIT 1", keyArgs);

                            // A following catalog episode ends the lookup; otherwise fall back to the playlist items
                            catalog:
                            {
                                try {
                                    if (!cursor.moveToFirst()) {
                                        break catalog;
                                    }

                                    next = CatalogDatabase.readEpisode(cursor);
                                } catch (Throwable e) {
                                    // On any error the cursor is closed before the error is
                                    // rethrown, and a failure in close is kept as a suppressed
                                    // exception.
                                    if (cursor != null) {
                                        try {
                                            cursor.close();
                                        } catch (Throwable closeError) {
                                            e.addSuppressed(closeError);
                                        }
                                    }

                                    throw e;
                                }

                                cursor.close();
                                break lookup;
                            }

                            cursor.close();
                            // When the catalog has no next row but the item is itself a catalog
                            // episode, the playlist search is skipped and next stays null.
                            if (repository.getEpisode(item.key) == null) {
                                // Tries two candidates in order: the next episode in the same
                                // season, then episode 0 of the next season. For season 2 episode
                                // 5 that is (2, 6) and then (3, 0).
                                String[][] candidates = new String[][]{new String[]{Integer.toString(item.season), Integer.toString(item.episode + 1)}, new String[]{Integer.toString(item.season + 1), "0"}};
                                int index = 0;

                                while (true) {
                                    if (index >= 2) {
                                        break lookup;
                                    }

                                    String[] candidate = candidates[index];
                                    SQLiteDatabase readable = repository.getReadableDatabase();
                                    String[] itemArgs = new String[]{item.playlistId, candidate[0], candidate[1]};
                                    // Only items from the item's own playlist count, and only
                                    // while that playlist is selected; rows come back in playlist
                                    // order.
                                    Cursor itemCursor = readable.rawQuery("SELECT i.* FROM items i JOIN playlists p ON p.id=i.playlist_id WHERE p.selected=1 AND i.playlist_id=? AND i.season=? AND i.episode=? ORDER BY i.order_index", itemArgs);

                                    try {
                                        while (itemCursor.moveToNext()) {
                                            Channel match = CatalogDatabase.readItem(itemCursor);
                                            // The first row whose series title matches, ignoring
                                            // case, and whose type is series wins. Other shows
                                            // that share the same season and episode numbers are
                                            // skipped.
                                            if (item.seriesTitle.equalsIgnoreCase(match.seriesTitle) && "series".equals(match.getType())) {
                                                itemCursor.close();
                                                next = match;
                                                break lookup;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        if (itemCursor != null) {
                                            try {
                                                itemCursor.close();
                                            } catch (Throwable closeError) {
                                                e.addSuppressed(closeError);
                                            }
                                        }

                                        throw e;
                                    }

                                    itemCursor.close();
                                    ++index;
                                }
                            }
                        }
                    }
                }

                // This is posted even when next is null, so the receiver learns the outcome in
                // either case.
                BackgroundExecutor.post(new TaskRunnable((Object) activity, next, item, 10));
        }
    }
}
