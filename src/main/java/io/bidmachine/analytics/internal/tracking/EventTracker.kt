/*
 * Receives analytics data maps, forwards them to a listener, and keeps overall and per-source
 * event counters under a single lock. Subclasses turn a map into a key and an EventInfo, and
 * dispatchMap then updates the counters and submits an Event to hub.tracker. attachEvent should
 * run first, because it sets the placement, listener and clock token that the later calls read.
 */
package io.bidmachine.analytics.internal.tracking

import android.content.Context
import io.bidmachine.analytics.internal.adapter.AdapterBase
import io.bidmachine.analytics.internal.h.DataSink
import io.bidmachine.analytics.internal.h.EventListener
import io.bidmachine.analytics.internal.model.Event
import io.bidmachine.analytics.internal.model.Monitor
import io.bidmachine.analytics.internal.model.Payload
import io.bidmachine.analytics.internal.model.SourceKey
import io.bidmachine.analytics.internal.store2.AnalyticsComponents
import java.util.UUID

internal abstract class EventTracker(
    private val hub: AnalyticsComponents,
) : AdapterBase<AdapterBase.AdapterConfig>(),
    EventListener,
    DataSink {

    /**
     * These three fields are set only by attachEvent and are read without taking the lock.
     */
    private var placementId: String? = null
    private var listener: EventListener? = null
    private var clockToken: ClockToken? = null

    /**
     * Guards infoByKey and lastInfo, and getInfo, getLastInfo, reset and updateCounters all take
     * it.
     */
    private val lock = Any()
    private val infoByKey = mutableMapOf<SourceKey, EventInfo>()
    private var lastInfo: EventInfo? = null

    class ClockToken(
        val token: String,
        val createdAt: Long,
    ) : AdapterBase.Extras

    data class EventInfo(
        val eventId: String = UUID.randomUUID().toString(),
        val timestamp: Long,
        val count: Int = 0,
        val durationSec: Float? = null,
        val payload: Payload? = null,
        val source: String? = null,
        val tag: String? = null,
        val finished: Boolean = false,
    ) {

        /**
         * Computed once at construction, so 1.5 seconds gives 1500f. As a body property it is left
         * out of equals, hashCode and the copy arguments, and copy recomputes it.
         */
        val durationMillis: Float? = durationSec?.let { it * 1000 }

        /**
         * Uses Any's toString, so the field values do not appear in the string.
         */
        override fun toString(): String = super.toString()
    }

    abstract fun parseKey(data: Map<String, Any?>): SourceKey?
    abstract fun parseInfo(data: Map<String, Any?>): EventInfo?

    fun getInfo(key: SourceKey): EventInfo? = synchronized(lock) { infoByKey[key] }
    fun getLastInfo(): EventInfo? = synchronized(lock) { lastInfo }

    override fun attachEvent(config: AdapterBase.AdapterConfig) {
        placementId = config.placementId
        listener = config.listener

        // Extras that are not a ClockToken leave the token null, which skips the configure call
        // and makes queryFlag return null.
        clockToken = config.extras as? ClockToken
        clockToken?.let { hub.tracker.configure(it.createdAt) }
    }

    /**
     * Only the counters are cleared; the placement, listener and token from attachEvent remain.
     */
    override fun reset(context: Context) {
        synchronized(lock) {
            infoByKey.clear()
            lastInfo = null
        }
    }

    override fun dispatchMap(data: Map<String, Any>) {
        // The listener sees every map, including those the subclass parsers reject with null.
        reportGotEvent()
        listener?.dispatchMap(data)

        val key = parseKey(data) ?: return
        val info = parseInfo(data) ?: return

        track(key, info)
    }

    override fun dispatchEvent(monitor: Monitor) = listener?.dispatchEvent(monitor) ?: Unit

    override fun queryFlag(key: String): Any? {
        // Only the "iaa" key is answered, and only when a clock token was configured
        if (key != "iaa") return null
        val token = clockToken?.token ?: return null
        // reportGotEvent runs after the query whether the value comes back present or null.
        return hub.tracker.query(token).getOrNull().also {
            reportGotEvent()
        }
    }

    private fun track(key: SourceKey, newInfo: EventInfo) {
        // Counters update even when submitEvent later drops the event for a missing placement,
        // duration or payload.
        updateCounters(key, newInfo)
        submitEvent(key, newInfo)
    }

    // The count stays the same for a repeated eventId and grows by one when the eventId changes
    private fun updateCounters(key: SourceKey, newInfo: EventInfo) {
        synchronized(lock) {
            val merged = if (lastInfo?.eventId == newInfo.eventId) {
                // For example, if lastInfo holds id A with count 3, a new A keeps 3 and a new B
                // becomes 4. With no lastInfo, the count starts at 1.
                newInfo.copy(count = lastInfo?.count ?: 0)
            } else {
                newInfo.copy(count = (lastInfo?.count ?: 0) + 1)
            }
            lastInfo = merged

            val prev = infoByKey[key]
            infoByKey[key] = when {
                // Per-key counts run apart from lastInfo, so the first event for a key counts 1
                // even when the overall count is higher.
                prev == null -> newInfo.copy(count = 1)
                newInfo.eventId == prev.eventId -> newInfo.copy(count = prev.count)
                else -> newInfo.copy(count = prev.count + 1)
            }
        }
    }

    private fun submitEvent(key: SourceKey, newInfo: EventInfo) {
        val pid = placementId ?: return
        // A zero, negative or missing duration drops the event, so only positive seconds reach the
        // Event.
        val duration = newInfo.durationSec?.takeIf { it > 0f } ?: return
        val payload = newInfo.payload ?: return

        hub.tracker.submit(
            Event(
                newInfo.eventId,
                pid,
                newInfo.timestamp,
                key,
                duration,
                payload,
            ),
        )
    }
}
