package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that holds at most maxEntries entries: past that, the eldest entry (the least
 * recently used one in access order) is dropped on put. ImageLoader keeps its per-URL failure
 * deadlines in one, so the table stays bounded however many logos fail. Not synchronized; callers
 * lock on the map.
 */
public final class LruMap extends LinkedHashMap {
    public final int maxEntries;
    public final int kind;

    /**
     * maxEntries is also the initial capacity. kind 1 is the only one used (the image failure
     * table).
     */
    public LruMap(int maxEntries, float loadFactor, boolean accessOrder, int kind) {
        super(maxEntries, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
        this.kind = kind;
    }

    @Override protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxEntries;
    }
}
