package app.ui;

/**
 * Mutable channel record; strings stay null and lastUpdated stays 0 until set.
 */
public final class ChannelInfo {
    public String title, url, group, logo;
    public long lastUpdated;
}
