package app.ui;

/**
 * One history row: where playback of contentId stopped, its duration and when it was last played.
 */
public final class WatchProgress {
    public String contentId, title, logo, kind;
    public long positionMs, durationMs, lastPlayed;
    public boolean completed;

    public WatchProgress() {
    }

    /**
     * The argument is not used; callers pass 0.
     */
    public WatchProgress(int unused) {
        this();
    }
}
