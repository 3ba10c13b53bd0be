/*
 * Carries one session in stored form: id, name, category, timestamp, and two byte arrays that
 * EventSerializer fills with UTF-8 JSON or leaves empty when there is nothing to store. The fields
 * are final, but the arrays are kept and returned as passed, so any change to their contents is
 * shared.
 */
package io.bidmachine.analytics.internal.store;

public final class EncodedEvent {
    private final String id;
    private final String name;
    private final String category;
    private final long timestamp;
    private final byte[] payload;
    private final byte[] extras;

    public EncodedEvent(String id, String name, String category, long timestamp, byte[] payload, byte[] extras) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.timestamp = timestamp;
        this.payload = payload;
        this.extras = extras;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getCategory() {
        return category;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final byte[] getExtras() {
        return extras;
    }
}
