/*
 * Writes one watch-history row for on-demand content and records it for sync. run takes the item,
 * position and duration given at construction and decides whether the title counts as finished. It
 * then replaces any existing row through the activity's SQLiteOpenHelper, adds an upsert sync
 * entry and bumps the user-data version. Items that are not on demand, or whose duration is 0 or
 * less, write nothing.
 */
package app.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.lorvevo.m3uplayer.PlayerActivity;

/** Saves the playback position of on-demand content to the history table and queues it for sync. */
public final class HistorySaveTask implements Runnable
{
    public final PlayerActivity activity;
    public final Channel item;
    public final long position;
    public final long duration;
    public final int percent;

    public HistorySaveTask(PlayerActivity activity, Channel item, long position, long duration, int percent)
    {
        this.activity = activity;
        this.item = item;
        this.position = position;
        this.duration = duration;
        this.percent = percent;
    }

    @Override
    public void run()
    {
        SQLiteOpenHelper database = activity.repository;
        Channel content = item;
        String id = content.key;
        if (content.isOnDemand())
        {
            long total = duration;
            if (total > 0)
            {
                // The completion percent is clamped to 50–100. For a 3,600,000 ms title at percent
                // 90, the threshold is 3,240,000 ms, so position 3,300,000 counts as completed. A
                // percent of 30 is raised to 50.
                int thresholdPercent = Math.max(50, Math.min(100, percent));
                long threshold = total * thresholdPercent / 100;
                long current = position;
                int completed = current >= threshold ? 1 : 0;
                ContentValues values = new ContentValues();
                values.put("content_id", id);
                values.put("title", content.name);
                values.put("logo", content.logoUrl);
                values.put("kind", content.getType());
                // A completed title stores position 0. An unfinished one stores its position, with
                // negative values raised to 0.
                values.put("position_ms", completed != 0 ? 0L : Math.max(0L, current));
                values.put("duration_ms", total);
                values.put("last_played", System.currentTimeMillis());
                values.put("completed", completed);
                SQLiteDatabase db = database.getWritableDatabase();
                // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes
                // on a unique key is replaced instead of failing the insert.
                db.insertWithOnConflict("history", null, values, 5);
                CatalogDatabase.enqueueSync(db, "history", id, "upsert");
                CatalogDatabase.bumpUserDataVersion();
            }
        }
    }
}
