/*
 * Declares event storage: insert an event, find events by name, and delete events older than a
 * given Kotlin Duration.
 */
package io.bidmachine.analytics.internal.dao;

import io.bidmachine.analytics.internal.model.Event;

import kotlin.time.Duration;

public interface EventSink {

    Object insertEvent(Event value);

    Object findEventsByName(String name);

    Object deleteOlderThan(Duration duration);
}
