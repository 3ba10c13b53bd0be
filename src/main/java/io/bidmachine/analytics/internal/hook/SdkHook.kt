/*
 * Relays view-stream events from the host, on the caller's thread. Each Report goes to the single
 * ReportListener, and each Snapshot goes to every SnapshotListener. Reports are told apart by
 * class: a FullReport or SummaryReport carries fields, while a plain Report carries none.
 */
package io.bidmachine.analytics.internal.hook

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The "view" stream a tracker listens to. Its events come from another library in the app: that
 * side attaches its source and delivers through [onReport] and [onSnapshot], which pass what they
 * are given on to the listeners registered here.
 */
internal class SdkHook : HostSource() {

    interface ReportListener {
        fun onReport(report: Report)
    }

    interface SnapshotListener {
        fun onSnapshot(snapshot: Snapshot)
    }

    /**
     * A report is a [FullReport], a [SummaryReport], or of another kind that carries no fields.
     */
    open class Report {

        /**
         * The fuller kind: an event name plus category, action, label, a numeric value4 and source
         * details, where every field may be null.
         */
        data class FullReport(
            val eventName: String? = null,
            val category: String? = null,
            val action: String? = null,
            val value4: Number? = null,
            val label: String? = null,
            val source: String? = null,
            val medium: String? = null,
            val campaign: String? = null,
            val customParams: Map<String, Any>? = null,
            val userParams: Map<String, Any>? = null,
        ) : Report()

        /**
         * The timed kind: like FullReport, but with a timestamp and a duration in place of action
         * and value4.
         */
        data class SummaryReport(
            val eventName: String? = null,
            val category: String? = null,
            val timestamp: Number? = null,
            val label: String? = null,
            val source: String? = null,
            val medium: String? = null,
            val duration: Number? = null,
            val customParams: Map<String, Any>? = null,
            val userParams: Map<String, Any>? = null,
        ) : Report()
    }

    /**
     * Has the same fields as KeyRegistry.StatsData, for the view stream.
     */
    data class Snapshot(
        val appId: String? = null,
        val sessionId: String? = null,
        val timestamp: Number? = null,
        val deviceId: String? = null,
        val params: Map<String, Any> = emptyMap(),
    )

    /**
     * Holds one report listener at most; a new one replaces the old one.
     */
    @Volatile
    private var reportListener: ReportListener? = null
    /**
     * A listener added twice is held once, and changes made during delivery do not affect a loop
     * already running.
     */
    private val snapshotListeners = CopyOnWriteArraySet<SnapshotListener>()

    fun setMetricListener(listener: ReportListener) {
        reportListener = listener
    }

    /**
     * Clears only when given the current listener, so a stale remove leaves a newer listener in
     * place.
     */
    fun removeMetricListener(listener: ReportListener) {
        if (reportListener === listener) reportListener = null
    }

    fun addSnapshotListener(listener: SnapshotListener) {
        snapshotListeners.add(listener)
    }

    fun removeSnapshotListener(listener: SnapshotListener) {
        snapshotListeners.remove(listener)
    }

    /**
     * A report is dropped when no listener is set.
     */
    fun onReport(report: Report) {
        reportListener?.onReport(report)
    }

    fun onSnapshot(snapshot: Snapshot) {
        snapshotListeners.forEach { it.onSnapshot(snapshot) }
    }
}
