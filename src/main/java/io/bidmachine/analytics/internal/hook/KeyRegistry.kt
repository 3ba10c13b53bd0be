/*
 * Relays stats-stream events from the host to registered listeners, on the caller's thread. A
 * summary goes to the single SummaryListener, and stats data goes to every StatsCallback. Params
 * set here are only stored for readers and are not passed to any listener.
 */
package io.bidmachine.analytics.internal.hook

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The "stats" stream a tracker listens to. Its events come from another library in the app: that
 * side attaches its source and delivers through [onSummary] and [onStatsReady], which pass what
 * they are given on to the listeners registered here.
 */
internal class KeyRegistry : HostSource() {

    interface SummaryListener {
        fun onSummary(summary: Summary)
    }

    interface StatsCallback {
        fun onStatsReady(data: StatsData)
    }

    data class Summary(
        val eventName: String? = null,
        val eventId: String? = null,
        val eventType: String? = null,
        val adId: String? = null,
        val sessionId: String? = null,
        val source: String? = null,
        val params: Map<String, Any> = emptyMap(),
    )

    data class StatsData(
        val appId: String? = null,
        val sessionId: String? = null,
        val timestamp: Number? = null,
        val deviceId: String? = null,
        val params: Map<String, Any> = emptyMap(),
    )

    /**
     * setParams replaces the whole map rather than merging into it.
     */
    @Volatile
    private var params: Map<String, Any?> = emptyMap()

    /**
     * Holds one listener at most: setting a new one drops the old one.
     */
    @Volatile
    private var summaryListener: SummaryListener? = null
    /**
     * A copy-on-write set holds a callback added twice only once, and adding or removing during
     * delivery does not disturb a loop already running.
     */
    private val statsCallbacks = CopyOnWriteArraySet<StatsCallback>()

    fun setParams(map: Map<String, Any?>) {
        params = map
    }

    fun params(): Map<String, Any?> = params

    fun setEventListener(listener: SummaryListener) {
        summaryListener = listener
    }

    fun removeEventListener(listener: SummaryListener) {
        // Clears only when given the current listener, so a stale listener cannot clear a newer
        // one.
        if (summaryListener === listener) summaryListener = null
    }

    fun addStatsCallback(callback: StatsCallback) {
        statsCallbacks.add(callback)
    }

    fun removeStatsCallback(callback: StatsCallback) {
        statsCallbacks.remove(callback)
    }

    /**
     * The summary is dropped silently when no listener is set.
     */
    fun onSummary(summary: Summary) {
        summaryListener?.onSummary(summary)
    }

    fun onStatsReady(data: StatsData) {
        statsCallbacks.forEach { it.onStatsReady(data) }
    }
}
