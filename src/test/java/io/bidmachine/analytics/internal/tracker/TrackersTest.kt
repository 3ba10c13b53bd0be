/*
 * Drives the trackers under Robolectric with a listener that records every dispatched map in
 * order. start() calls onInit, attachEvent and onStart in that order. SessionTracker and
 * MipAnalyticsTracker then emit from the key registry and SDK hook, but only after a source string
 * is attached, and they stop after onStop. The attached source becomes the map's source, and an
 * optional EventFilter gates each stream by that version and supplies params. The last tests use a
 * minimal EventTracker for forwarding, per-key counting and storage under a clock token.
 */
package io.bidmachine.analytics.internal.tracker

import android.content.Context
import io.bidmachine.analytics.internal.adapter.AdapterBase.AdapterConfig
import io.bidmachine.analytics.internal.adapter.EventFilter
import io.bidmachine.analytics.internal.events.MipAnalyticsTracker
import io.bidmachine.analytics.internal.h.EventListener
import io.bidmachine.analytics.internal.hook.KeyRegistry
import io.bidmachine.analytics.internal.hook.SdkHook
import io.bidmachine.analytics.internal.model.Monitor
import io.bidmachine.analytics.internal.model.Payload
import io.bidmachine.analytics.internal.model.SourceKey
import io.bidmachine.analytics.internal.session.SessionTracker
import io.bidmachine.analytics.internal.store.EventEntry
import io.bidmachine.analytics.internal.store2.AnalyticsComponents
import io.bidmachine.analytics.internal.store2.AppVersion
import io.bidmachine.analytics.internal.tracker.BaseTracker.BaseKeys.sourceKey
import io.bidmachine.analytics.internal.tracker.BaseTracker.BaseKeys.typeKey
import io.bidmachine.analytics.internal.tracking.EventTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import io.bidmachine.analytics.internal.events.MipAnalyticsTracker.EventKeys as Mip
import io.bidmachine.analytics.internal.session.SessionTracker.SessionKeys as Mia

@RunWith(RobolectricTestRunner::class)
class TrackersTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val components by lazy { AnalyticsComponents(app) }
    /**
     * Both are read from the same lazily built components on each access.
     */
    private val registry get() = components.prefs.keyRegistry()
    private val hook get() = components.prefs.sdkHook()
    private val maps = mutableListOf<Map<String, Any>>()
    private val listener = object : EventListener {
        override fun dispatchMap(data: Map<String, Any>) {
            maps += data
        }

        override fun dispatchEvent(monitor: Monitor) {}
    }

    private fun start(tracker: BaseTracker, filter: Any? = null) = tracker.apply {
        onInit(app)
        attachEvent(AdapterConfig(null, listener, filter, null))
        onStart(app)
    }

    /**
     * Stats pass only for a parsed source of at least minimum, while views always pass.
     */
    private class Gate(val minimum: String) : EventFilter {
        override fun isStatsAllowed(sourceId: AppVersion?) = sourceId != null && sourceId >= AppVersion.parse(minimum)!!
        override fun isViewAllowed(sourceId: AppVersion?) = true
        override fun params() = mapOf<String, Any?>("p" to 1)
    }

    @Test
    fun sessionTrackerSendsStatsAndSnapshotsUntilStopped() {
        registry.attach("2.1")
        hook.attach("view")
        val tracker = start(SessionTracker(components))
        registry.onStatsReady(KeyRegistry.StatsData(appId = "a", timestamp = 1500, params = mapOf("k" to 1)))
        hook.onSnapshot(SdkHook.Snapshot(sessionId = "s", deviceId = "d"))
        tracker.onStop(app)
        registry.onStatsReady(KeyRegistry.StatsData(appId = "late"))
        hook.onSnapshot(SdkHook.Snapshot(appId = "late"))

        // The attached 2.1 is reported as 2.1.0, and the Int timestamp as the Double 1500.0. The
        // late stats and snapshot sent after onStop add nothing.
        val stats = mapOf(typeKey to BaseTracker.durationKey, sourceKey to "2.1.0", Mia.appIdKey to "a", Mia.timestampKey to 1500.0, Mia.paramsKey to mapOf("k" to 1))
        val view = mapOf(typeKey to BaseTracker.extrasKey, sourceKey to "view", Mia.sessionIdKey to "s", Mia.deviceIdKey to "d")
        assertEquals(listOf(stats, view), maps)
        // Type and source lead every map, ahead of the stream's own keys.
        assertEquals(listOf(typeKey, sourceKey), maps[0].keys.take(2))
    }

    @Test
    fun aFilterGatesEachStreamBySourceAndGivesItsParams() {
        registry.attach("1.9")
        hook.attach("x")
        start(SessionTracker(components), Gate("2.0"))
        // The filter's params are exposed through the registry while it is attached.
        assertEquals(mapOf("p" to 1), registry.params())
        registry.onStatsReady(KeyRegistry.StatsData())
        hook.onSnapshot(SdkHook.Snapshot())
        // 1.9 is below the gate's 2.0, so only the snapshot's map gets through.
        assertEquals(listOf(BaseTracker.extrasKey), maps.map { it[typeKey] })

        // A filter that is not an EventFilter gates nothing and gives empty params. The summary
        // therefore goes out, and the count reaches 2.
        start(MipAnalyticsTracker(components), "not a filter")
        assertEquals(emptyMap<String, Any?>(), registry.params())
        registry.onSummary(KeyRegistry.Summary())
        assertEquals(2, maps.size)
    }

    @Test
    fun streamsThatNoSourceAttachedStayQuiet() {
        start(SessionTracker(components))
        registry.onStatsReady(KeyRegistry.StatsData(appId = "a"))
        hook.onSnapshot(SdkHook.Snapshot(appId = "a"))
        assertEquals(emptyList<Any>(), maps)
    }

    @Test
    fun mipTrackerSendsSummariesAndBothReportKinds() {
        registry.attach("stats")
        hook.attach("3.0.1.2")
        val tracker = start(MipAnalyticsTracker(components))
        registry.onSummary(KeyRegistry.Summary(eventName = "click", adId = "a", params = mapOf("q" to 2)))
        hook.onReport(SdkHook.Report.FullReport(eventName = "e", value4 = 2, campaign = "c", userParams = emptyMap()))
        hook.onReport(SdkHook.Report.SummaryReport(category = "cat", timestamp = 7.9, duration = 3.7, medium = "m"))
        hook.onReport(object : SdkHook.Report() {})
        tracker.onStop(app)
        hook.onReport(SdkHook.Report.FullReport())

        val view = mapOf(typeKey to sourceKey, sourceKey to "3.0.102")
        assertEquals(
            listOf(
                mapOf(typeKey to BaseTracker.extrasKey, sourceKey to "stats", Mip.eventName to "click", Mip.adId to "a", Mip.params to mapOf("q" to 2)),
                view + mapOf(Mip.type to Mip.fullReportType, Mip.eventId to "e", Mip.eventType to 2.0, Mip.name to "c"),
                view + mapOf(Mip.type to Mip.summaryReportType, Mip.category to "cat", Mip.eventType to 7L, Mip.source to "m", Mip.count to 3L),
                view,
            ),
            maps,
        )
    }

    /**
     * parseKey gives null when the key is absent, and valueOf throws on an unknown name. A missing
     * time defaults to now.
     */
    private class AdEvents(hub: AnalyticsComponents) : EventTracker(hub) {
        override val trackerName = "ads"
        override fun onInit(context: Context) {}
        override fun onStart(context: Context) {}
        override fun onStop(context: Context) {}
        override fun parseKey(data: Map<String, Any?>) = (data["key"] as String?)?.let { SourceKey.valueOf(it) }
        override fun parseInfo(data: Map<String, Any?>) = EventInfo(
            eventId = data["id"] as String,
            timestamp = data["time"] as Long? ?: System.currentTimeMillis(),
            durationSec = data["sec"] as Float?,
            payload = data["payload"] as Payload?,
        )
    }

    /**
     * Null entries are dropped, so an omitted duration or time is absent from the map rather than
     * null.
     */
    private fun event(key: String?, id: String, sec: Float? = null, time: Long? = null) =
        mapOf("key" to key, "id" to id, "sec" to sec, "payload" to Payload.PRECISE, "time" to time)
            .filterValues { it != null } as Map<String, Any>

    /**
     * Returns the ids of events stored under the iaa flag, or null when the flag gives nothing.
     */
    @Suppress("UNCHECKED_CAST")
    private fun stored(tracker: EventTracker) = (tracker.queryFlag("iaa") as List<EventEntry>?)?.map { it.id }

    @Test
    fun eventTrackerForwardsCountsAndStoresAdEvents() {
        val now = System.currentTimeMillis()
        val tracker = AdEvents(components)
        // With a clock token attached, dispatched events are also stored and reachable through
        // queryFlag("iaa"). Any other flag name gives null.
        tracker.attachEvent(AdapterConfig("pl", listener, null, EventTracker.ClockToken("pl", now - 60_000)))
        val first = event("BANNER", "e1", 1.5f)
        tracker.dispatchMap(first)
        assertEquals(listOf(first), maps)
        assertTrue(tracker.gotEvent)
        assertEquals(listOf("e1"), stored(tracker))
        assertNull(tracker.queryFlag("other"))

        // Reattaching without a clock token leaves nothing under iaa.
        tracker.attachEvent(AdapterConfig("pl", listener, null, null))
        assertNull(tracker.queryFlag("iaa"))
    }

    @Test
    fun eventTrackerCountsPerKeyAndOverallAndStoresOnlyWholeEvents() {
        val tracker = AdEvents(components)
        // There is no listener here, so maps stays empty and only counts and storage are observed.
        tracker.attachEvent(AdapterConfig("pl", null, null, EventTracker.ClockToken("pl", 0)))
        listOf(
            event("BANNER", "a", 0f), event("BANNER", "a"), event("BANNER", "b", -1f),
            event("NATIVE", "b", 2f), event(null, "c", 2f),
        ).forEach(tracker::dispatchMap)
        assertEquals(2, tracker.getInfo(SourceKey.BANNER)!!.count)
        assertEquals(1, tracker.getInfo(SourceKey.NATIVE)!!.count)
        assertEquals(2, tracker.getLastInfo()!!.count)
        // Of the five events, only b under NATIVE, with both a key and a positive duration, is
        // expected in storage. Events with a zero, negative or missing duration, or a null key,
        // are not.
        assertEquals(listOf("b"), stored(tracker))

        val old = System.currentTimeMillis() - 7_200_000
        tracker.dispatchMap(event("REWARDED", "old", 1f, old))
        // A second tracker attaches with a clock token one second after the old event. Only b
        // stays stored, and the two-hour-old REWARDED event is not among the stored ids.
        AdEvents(components).attachEvent(AdapterConfig("pl", null, null, EventTracker.ClockToken("pl", old + 1000)))
        assertEquals(listOf("b"), stored(tracker))

        // reset clears both the per-key info and the last info.
        tracker.reset(app)
        assertNull(tracker.getInfo(SourceKey.BANNER))
        assertNull(tracker.getLastInfo())
    }
}
