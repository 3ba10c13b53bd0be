/*
 * Holds one event row as final values set once by the constructor and read through getters, with a
 * status string and an enabled flag beside the event fields. The payload array is kept and
 * returned as passed, not copied.
 */
package io.bidmachine.analytics.internal.store;

public final class EventRecord {
    private final String id;
    private final String name;
    private final long timestamp;
    private final String category;
    private final String status;
    private final byte[] payload;
    private final boolean enabled;

    /**
     * Argument order differs from EncodedEvent: here the timestamp comes third, before the
     * category.
     */
    public EventRecord(String id, String name, long timestamp, String category, String status, byte[] payload,
            boolean enabled) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.category = category;
        this.status = status;
        this.payload = payload;
        this.enabled = enabled;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getCategory() {
        return category;
    }

    public final String getStatus() {
        return status;
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
