package app.ui;

/**
 * One pending change of the sync outbox; strings stay null and updatedAt stays 0 until set.
 */
public final class OutboxEntry {
    public String entityKey, entityType, entityId, action;
    public long updatedAt;
}
