/*
 * Immutable holder for one events-table row, built by EventQueries.findByName and read through its
 * getters. Every field is final and set once in the constructor without checks, so a null id or
 * name is kept as given.
 */
package io.bidmachine.analytics.internal.store;

/**
 * Plain holder for a row of the events table: the date is kept as text so that rows compare by
 * time, and the source and payload kinds as the integer codes RecordMapper gives them.
 */
public final class EventEntry {
    private final String id;
    private final String name;
    private final String date;
    private final int source;
    private final long timestamp;
    private final int payload;

    public EventEntry(String id, String name, String date, int source, long timestamp, int payload) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.source = source;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getDate() {
        return date;
    }

    public final int getSource() {
        return source;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int getPayload() {
        return payload;
    }
}
