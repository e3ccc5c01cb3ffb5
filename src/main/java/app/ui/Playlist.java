package app.ui;

/**
 * One imported list, as kept in the playlists table. source is the list's address (empty for a
 * file); content is the M3U text, read only by getPlaylistWithContent. itemCount is the number of
 * its items, filled by the listing queries.
 */
public final class Playlist {
    public String id, name, sourceType, source, content;
    public boolean selected, managed;
    public int orderIndex, itemCount;
    public long updatedAt;

    public Playlist() {
    }

    /**
     * The argument is not used; callers pass 0.
     */
    public Playlist(int unused) {
        this();
    }
}
