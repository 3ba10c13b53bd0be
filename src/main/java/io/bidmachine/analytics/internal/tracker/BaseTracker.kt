/*
 * Shared base for trackers: it reads an adapter config into an optional event filter and
 * downstream listener, decides per channel (stats through KeyRegistry, view through SdkHook)
 * whether to run, and forwards maps and monitor events to that listener. attachEvent is expected
 * before onStart, because it sets the filter used by the enable checks and the listener that
 * dispatch calls reach. Until then, dispatched data goes nowhere. Subclasses supply the four start
 * and stop hooks and use buildParams plus the source-name helpers to shape their output.
 */
package io.bidmachine.analytics.internal.tracker

import android.content.Context
import io.bidmachine.analytics.internal.adapter.AdapterBase
import io.bidmachine.analytics.internal.adapter.AdapterBase.AdapterConfig
import io.bidmachine.analytics.internal.adapter.EventFilter
import io.bidmachine.analytics.internal.h.EventListener
import io.bidmachine.analytics.internal.hook.KeyRegistry
import io.bidmachine.analytics.internal.hook.SdkHook
import io.bidmachine.analytics.internal.model.Monitor
import io.bidmachine.analytics.internal.proto.StringDecoder
import io.bidmachine.analytics.internal.store2.AnalyticsComponents

internal abstract class BaseTracker(private val components: AnalyticsComponents) : AdapterBase<AdapterConfig>(), EventListener {

    /**
     * Lazy, so the prefs lookup happens only on first use by an enable check or a subclass hook.
     */
    val statsTracker: KeyRegistry by lazy { components.prefs.keyRegistry() }

    val viewTracker: SdkHook by lazy { components.prefs.sdkHook() }

    /**
     * Null until attachEvent runs. A null filter means every source passes, and a null listener
     * means dispatches are dropped.
     */
    private var eventFilter: EventFilter? = null
    private var listener: EventListener? = null

    abstract fun startStats()

    abstract fun stopStats()

    abstract fun startView()

    abstract fun stopView()

    override fun onInit(context: Context) {
    }

    // Enabled only if the tracker is on and an attached filter (if any) accepts its source.
    fun isStatsEnabled(): Boolean {
        // The mutable field is read into a local so the null test and the call that follows use
        // the same value.
        val filter = eventFilter
        return statsTracker.isEnabled() &&
            (filter == null || filter.isStatsAllowed(statsTracker.sourceId()))
    }

    fun isViewEnabled(): Boolean {
        val filter = eventFilter
        return viewTracker.isEnabled() &&
            (filter == null || filter.isViewAllowed(viewTracker.sourceId()))
    }

    override fun attachEvent(config: AdapterConfig) {
        // The safe cast turns a filter of any other type into null, which disables filtering
        // instead of throwing.
        eventFilter = config.filter as? EventFilter
        listener = config.listener
        // Without a filter, the stats registry is given an empty map.
        val paramsMap = eventFilter?.params() ?: emptyMap()
        statsTracker.setParams(paramsMap)
    }

    override fun onStart(context: Context) {
        if (isStatsEnabled()) startStats()
        if (isViewEnabled()) startView()
    }

    override fun onStop(context: Context) {
        // Stop is gated by the same checks as start, so a channel that was never enabled is not
        // asked to unregister.
        if (isStatsEnabled()) stopStats()
        if (isViewEnabled()) stopView()
    }

    override fun dispatchMap(data: Map<String, Any>) {
        // With no listener attached, the map is discarded without error.
        listener?.dispatchMap(data)
    }

    override fun dispatchEvent(monitor: Monitor) {
        listener?.dispatchEvent(monitor)
    }

    companion object BaseKeys {

        val typeKey: String by lazy { StringDecoder.decode("rR2c") }

        val sourceKey: String by lazy { StringDecoder.decode("gclZ3XrR2c==") }

        val durationKey: String by lazy { StringDecoder.decode("mNXY") }

        val extrasKey: String by lazy { StringDecoder.decode("qRWY") }
    }

    /**
     * Returns a mutable map so callers can append fields. For example, buildParams(durationKey,
     * null) holds only the type entry, and a source of "42" adds a sourceKey entry mapped to "42".
     */
    fun buildParams(kind: String, source: String?): MutableMap<String, Any> = mutableMapOf<String, Any>(
        typeKey to kind,
    ).apply {
        source?.let { put(sourceKey, it) }
    }

    /**
     * Prefers the numeric source id rendered as text, for example 7 becoming "7", and falls back
     * to sourceName only when the id is null.
     */
    fun getStatsSourceName(): String = statsTracker.sourceId()?.toString() ?: statsTracker.sourceName()

    fun getViewSourceName(): String = viewTracker.sourceId()?.toString() ?: viewTracker.sourceName()
}
