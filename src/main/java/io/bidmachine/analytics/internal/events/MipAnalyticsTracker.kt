package io.bidmachine.analytics.internal.events

import io.bidmachine.analytics.internal.hook.KeyRegistry
import io.bidmachine.analytics.internal.hook.SdkHook
import io.bidmachine.analytics.internal.tracker.BaseTracker
import io.bidmachine.analytics.internal.proto.StringDecoder
import io.bidmachine.analytics.internal.store2.AnalyticsComponents

internal class MipAnalyticsTracker(
    appComponents: AnalyticsComponents,
) : BaseTracker(appComponents) {

    override val trackerName: String
        get() = "mip"

    /**
     * Single instances are kept so that each stop call removes the same listener object its start
     * call registered.
     */
    private val eventListener = AdEventListener()
    private val metricListener = MetricEventListener()

    override fun startStats() {
        statsTracker.setEventListener(eventListener)
    }

    override fun startView() {
        viewTracker.setMetricListener(metricListener)
    }

    override fun stopStats() {
        statsTracker.removeEventListener(eventListener)
    }

    override fun stopView() {
        viewTracker.removeMetricListener(metricListener)
    }

    private inner class AdEventListener : KeyRegistry.SummaryListener {
        override fun onSummary(summary: KeyRegistry.Summary) {
            // A fresh map is built per summary, and fields that are null are left out rather than
            // written as null.
            val values = buildParams(extrasKey, getStatsSourceName())
            summary.eventName?.let { values[eventName] = it }
            summary.eventId?.let { values[eventId] = it }
            summary.eventType?.let { values[eventType] = it }
            summary.adId?.let { values[adId] = it }
            summary.sessionId?.let { values[sessionId] = it }
            summary.source?.let { values[source] = it }
            (summary.params
                .takeIf { it.isNotEmpty() })?.let { values[params] = it }
            // Dispatched on every summary, even when no optional field is set.
            dispatchMap(values)
        }
    }

    private inner class MetricEventListener : SdkHook.ReportListener {
        override fun onReport(report: SdkHook.Report) {
            // The view path uses sourceKey and viewSourceName, which keeps its entries apart from
            // the stats path.
            val values = buildParams(sourceKey, getViewSourceName())
            // Both branches write some of the same keys; the type entry tells which shape the rest
            // follows.
            if (report is SdkHook.Report.FullReport) {
                values[type] = fullReportType
                report.eventName?.let { values[eventId] = it }
                report.category?.let { values[category] = it }
                report.action?.let { values[price] = it }
                // This key holds a Double here, but the summary branch stores a Long under it.
                report.value4?.let { values[eventType] = it.toDouble() }
                report.label?.let { values[adId] = it }
                report.source?.let { values[reportSource] = it }
                report.medium?.let { values[duration] = it }
                report.campaign?.let { values[name] = it }
                report.customParams?.takeIf { it.isNotEmpty() }?.let { values[customParams] = it }
                report.userParams?.takeIf { it.isNotEmpty() }?.let { values[userParams] = it }
            } else if (report is SdkHook.Report.SummaryReport) {
                values[type] = summaryReportType
                report.eventName?.let { values[eventId] = it }
                report.category?.let { values[category] = it }
                report.timestamp?.let { values[eventType] = it.toLong() }
                report.label?.let { values[adId] = it }
                report.source?.let { values[reportSource] = it }
                report.medium?.let { values[source] = it }
                // Converted to Long, so any fractional part is dropped.
                report.duration?.let { values[count] = it.toLong() }
                report.customParams?.takeIf { it.isNotEmpty() }?.let { values[customParams] = it }
                report.userParams?.takeIf { it.isNotEmpty() }?.let { values[userParams] = it }
            }
            // A report that is neither subtype is still sent, carrying only the base parameters.
            dispatchMap(values)
        }
    }

    // Map keys, decoded on first use.
    companion object EventKeys {
        /**
         * Each key is decoded once on first access; the default lazy is synchronized, so
         * concurrent listeners share one value.
         */
        val eventName by lazy { StringDecoder.decode("QZwlHdfV2chh2YyVHc==") }
        val eventId by lazy { StringDecoder.decode("AZp9FdjVHZvJHc==") }
        val eventType by lazy { StringDecoder.decode("U2YpJHc=") }
        val adId by lazy { StringDecoder.decode("k3YuVmcyV3Y=") }
        val sessionId by lazy { StringDecoder.decode("QY0FGZfV2chh2YyVHc==") }
        val source by lazy { StringDecoder.decode("lJXd0Fmbnl2c") }
        val params by lazy { StringDecoder.decode("zFmc0hXZ") }
        val type by lazy { StringDecoder.decode("AZul2afV2chh2YyVHc==") }
        val fullReportType by lazy { StringDecoder.decode("Q3clVXclJ3Xu9Wa0F2YpZWayVmd=") }
        val summaryReportType by lazy { StringDecoder.decode("42bpRHcpJ3YzJWdz9VZy9Gdz9VehxGc=") }
        val category by lazy { StringDecoder.decode("4WZr9GdfV2chh2YyVHc=") }
        val price by lazy { StringDecoder.decode("4WZr9GdfRnblZXZ=") }
        val reportSource by lazy { StringDecoder.decode("QWafJXZkJ3b=") }
        val duration by lazy { StringDecoder.decode("AZp9lbvlGdhNWasBXdkVGZ==") }
        val name by lazy { StringDecoder.decode("QWaft2YhJGbsF2Y=") }
        val customParams by lazy { StringDecoder.decode("wcyVGdl1WYyFGcft2YhJGbsF2Y==") }
        val userParams by lazy { StringDecoder.decode("zJXZ0VWbhJXYw9lcl5GdyFGc") }
        val count by lazy { StringDecoder.decode("QZtlGdfV2chh2YyVHc==") }
    }
}
