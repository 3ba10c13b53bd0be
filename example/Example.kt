/*
 * Drives the library end to end under Robolectric. It writes and reads a preference, then stores
 * and looks up a session and an ad. It runs the two built-in trackers through their lifecycle
 * while playing the host that attaches sources and pushes events through the shared KeyRegistry
 * and SdkHook. Last it defines its own tracker, feeds it one raw map and reads back what was
 * stored. Every part comes from one AnalyticsComponents, so the trackers share its preferences,
 * storage and streams.
 */
package io.bidmachine.analytics

import android.content.Context
import io.bidmachine.analytics.internal.adapter.AdapterBase.AdapterConfig
import io.bidmachine.analytics.internal.events.MipAnalyticsTracker
import io.bidmachine.analytics.internal.h.EventListener
import io.bidmachine.analytics.internal.hook.KeyRegistry
import io.bidmachine.analytics.internal.hook.SdkHook
import io.bidmachine.analytics.internal.model.Ad
import io.bidmachine.analytics.internal.model.Monitor
import io.bidmachine.analytics.internal.model.Payload
import io.bidmachine.analytics.internal.model.Session
import io.bidmachine.analytics.internal.model.SourceKey
import io.bidmachine.analytics.internal.session.SessionTracker
import io.bidmachine.analytics.internal.store.EventEntry
import io.bidmachine.analytics.internal.store2.AnalyticsComponents
import io.bidmachine.analytics.internal.tracking.EventTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library used as a caller uses it, run under Robolectric. The example also plays the host:
 * the other library in the app that attaches a source to the two streams and delivers events.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /** An event source of the caller's: reads the ad format and duration from its own map. */
    private class AdEvents(hub: AnalyticsComponents) : EventTracker(hub) {
        override val trackerName = "ads"
        override fun onInit(context: Context) {}
        override fun onStart(context: Context) {}
        override fun onStop(context: Context) {}
        /**
         * The format text maps to a SourceKey by exact enum name, so "BANNER" gives BANNER while
         * unknown or lower-case text throws from valueOf.
         */
        override fun parseKey(data: Map<String, Any?>) = SourceKey.valueOf(data["format"] as String)
        /**
         * The casts assume the map's types: "seconds" must be a Float such as 1.5f, not a Double
         * such as 1.5, or the cast throws. The timestamp is taken at parse time, not from the map.
         */
        override fun parseInfo(data: Map<String, Any?>) = EventInfo(
            eventId = data["id"] as String,
            timestamp = System.currentTimeMillis(),
            durationSec = data["seconds"] as Float,
            payload = Payload.PRECISE,
        )
    }

    private val printer = object : EventListener {
        override fun dispatchMap(data: Map<String, Any>) = println("event: $data")
        override fun dispatchEvent(monitor: Monitor) = println("failure: $monitor")
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        val components = AnalyticsComponents(context)

        // The read gives back "u-42"; "none" would show only if the key were absent.
        components.prefs.putString("user", "u-42")
        println("prefs: user = ${components.prefs.getString("user", "none")}")

        val sessions = components.storage.sessionStore
        val monitor = Monitor("reader", Monitor.ErrorReason.READER_NO_ACCESS, "denied")
        sessions.insertSession(Session("s1", "launch", "app", 1000L, mapOf("screen" to "home"), monitor))
        // Looked up by the column named id and the value that column must hold.
        println("sessions: ${sessions.findSessions("id", "s1")}")

        val ledger = components.storage.ledgerStore
        ledger.insertAd(Ad("a1", "banner-top", 2000L, "banner", Ad.AdStatus.LOADED, byteArrayOf(1), true))
        // The lookup passes the ad's name, "banner-top", not its id "a1".
        println("ads: ${ledger.findAds("banner-top")}")

        val prefs = components.prefs
        // Both trackers get the same components, so they share the one KeyRegistry and SdkHook
        // that the preferences hold.
        val trackers = listOf(SessionTracker(components), MipAnalyticsTracker(components))
        trackers.forEach {
            it.onInit(context)
            // Passes no placement, filter or extras: printer is the only thing handed in, and it
            // receives what the trackers report.
            it.attachEvent(AdapterConfig(null, printer, null, null))
        }
        // Attaching the sources enables both streams before the trackers start, and each text
        // parses as a version for sourceId.
        prefs.keyRegistry().attach("2.1.0")
        prefs.sdkHook().attach("3.0.0")
        trackers.forEach { it.onStart(context) }
        // Events are pushed between onStart and onStop, so they reach the listeners registered
        // while the trackers run. A summary goes only to the summary listener set last, while
        // stats go to every callback.
        prefs.keyRegistry().onStatsReady(KeyRegistry.StatsData(appId = "app", timestamp = 1500))
        prefs.keyRegistry().onSummary(KeyRegistry.Summary(eventName = "click", adId = "a1"))
        prefs.sdkHook().onSnapshot(SdkHook.Snapshot(sessionId = "s1", deviceId = "d1"))
        // Both report kinds go to the single report listener.
        prefs.sdkHook().onReport(SdkHook.Report.FullReport(eventName = "view", value4 = 2))
        prefs.sdkHook().onReport(SdkHook.Report.SummaryReport(category = "ad", duration = 3.7))
        trackers.forEach { it.onStop(context) }

        val ads = AdEvents(components)
        // The token is dated one minute in the past and names the same placement as the config
        // below.
        val token = EventTracker.ClockToken("placement-1", System.currentTimeMillis() - 60_000)
        ads.attachEvent(AdapterConfig("placement-1", printer, null, token))
        // The map matches what AdEvents reads: format BANNER, id e1 and a Float duration.
        ads.dispatchMap(mapOf("format" to "BANNER", "id" to "e1", "seconds" to 1.5f))
        // The cast assumes that the "iaa" key answers with the stored event entries.
        @Suppress("UNCHECKED_CAST")
        val stored = ads.queryFlag("iaa") as List<EventEntry>
        stored.forEach { println("stored event: ${it.id} ${it.name} ${it.date} source ${it.source}") }
    }
}
