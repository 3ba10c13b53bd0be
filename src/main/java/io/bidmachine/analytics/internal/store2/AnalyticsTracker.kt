/*
 * A thin front over an EventSink: submit stores an event, query reads events by name, and
 * configure prunes old ones.
 */
package io.bidmachine.analytics.internal.store2

import io.bidmachine.analytics.internal.dao.EventSink
import io.bidmachine.analytics.internal.model.Event
import io.bidmachine.analytics.internal.store.EventEntry
import kotlin.time.Duration.Companion.milliseconds

/**
 * Records ad events through the events store.
 */
internal class AnalyticsTracker(private val store: EventSink) {

    fun submit(event: Event) {
        store.insertEvent(event)
    }

    /**
     * The store's result is cast to a list of EventEntry without a check, so a wrong element type
     * fails only where an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun query(name: String): Result<List<EventEntry>> =
        store.findEventsByName(name) as Result<List<EventEntry>>

    /**
     * Deletes the events recorded before [createdAt], in epoch milliseconds.
     */
    fun configure(createdAt: Long) {
        // The age is now minus createdAt: with createdAt one minute ago, the sink is handed a
        // 60,000 ms duration.
        store.deleteOlderThan((System.currentTimeMillis() - createdAt).milliseconds)
    }
}
