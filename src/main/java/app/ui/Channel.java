package app.ui;

public final class Channel {
	public String key, name, playlistId, categoryOverride, seriesTitle, streamUrl, logoUrl, groupName, searchKey, kind;
	public int number, season, episode; public boolean prepared, kids; public long durationMs;
	
	/**
	 * A null or empty categoryOverride falls back to kind, which may itself be null. In that case
	 * isLive and isOnDemand are false.
	 */
	public final String getType() { return categoryOverride == null || categoryOverride.isEmpty() ? kind : categoryOverride; }
	public final boolean isLive() { return "live".equals(getType()); }
	public final boolean isOnDemand() { return "movie".equals(getType()) || "series".equals(getType()); }
}
