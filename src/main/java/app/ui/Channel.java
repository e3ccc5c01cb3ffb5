package app.ui;

public final class Channel {
	public String key, name, alternateName, type, seriesTitle, streamUrl, logoUrl, description, categoryName, fallbackType;
	public int number, season, episode; public boolean hidden, adult; public long lastUpdated;
	
	/**
	 * A null or empty type falls back to fallbackType, which may itself be null. In that case
	 * isLive and isOnDemand are false.
	 */
	public final String getType() { return type == null || type.isEmpty() ? fallbackType : type; }
	public final boolean isLive() { return "live".equals(getType()); }
	public final boolean isOnDemand() { return "movie".equals(getType()) || "series".equals(getType()); }
}
