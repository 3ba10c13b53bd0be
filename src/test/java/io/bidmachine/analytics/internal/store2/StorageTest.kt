/*
 * Runs the SQLite-backed stores under Robolectric: string preferences, sessions with JSON payloads
 * and monitors, the ad ledger keyed by name and status, timed events with pruning, and the
 * SqlUtils helpers. Store calls return loosely typed results, so ok() casts and unwraps them. Two
 * tests open their own database through DatabaseHelper and write raw rows with the query classes,
 * bypassing encoding to show how the stores react to rows they cannot decode.
 */
package io.bidmachine.analytics.internal.store2

import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.dao.SqliteAdStore
import io.bidmachine.analytics.internal.dao.SqliteSessionStore
import io.bidmachine.analytics.internal.database.DatabaseHelper
import io.bidmachine.analytics.internal.model.Ad
import io.bidmachine.analytics.internal.model.Ad.AdStatus
import io.bidmachine.analytics.internal.model.Event
import io.bidmachine.analytics.internal.model.Monitor
import io.bidmachine.analytics.internal.model.Payload
import io.bidmachine.analytics.internal.model.Session
import io.bidmachine.analytics.internal.model.SourceKey
import io.bidmachine.analytics.internal.proto.SqlUtils
import io.bidmachine.analytics.internal.proto.SqlUtils.chunkedTransaction
import io.bidmachine.analytics.internal.query.AdQueries
import io.bidmachine.analytics.internal.query.SessionQueries
import io.bidmachine.analytics.internal.store.EncodedEvent
import io.bidmachine.analytics.internal.store.EventEntry
import io.bidmachine.analytics.internal.store.EventRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.time.Duration.Companion.hours

/**
 * Casts to Result and unwraps it. A failed result rethrows its exception, so the test fails at
 * that call.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.ok(): T = (this as Result<T>).getOrThrow()

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val app get() = RuntimeEnvironment.getApplication()
    // Built lazily, so each test instance creates one AnalyticsComponents from the Robolectric
    // application on first use.
    private val storage by lazy { AnalyticsComponents(app).storage }

    private fun session(id: String, category: String = "c", payload: Map<String, Any?> = emptyMap(), monitor: Monitor? = null) =
        Session(id, "n-$id", category, 10L, payload, monitor)

    private fun ad(id: String, status: AdStatus, key: String = "k") = Ad(id, key, 5L, "cat", status, byteArrayOf(7), true)

    private fun ids(ads: Any) = ads.ok<List<Ad>>().map { it.id }.sorted()

    @Test
    fun preferencesKeepStrings() {
        val prefs = storage.prefs
        prefs.putString("user", "u1")
        assertEquals("u1", prefs.getString("user", "none"))
        assertEquals("none", prefs.getString("other", "none"))
        // Putting null removes the key, so the default comes back.
        prefs.putString("user", null)
        assertEquals("none", prefs.getString("user", "none"))
    }

    @Test
    fun sessionsAreStoredAndFound() {
        val store = storage.sessionStore
        // The nested map and the list holding null must survive the JSON round trip unchanged for
        // the equality checks below to pass.
        val payload = mapOf("n" to 1, "nested" to mapOf("l" to listOf("a", true, null)), "s" to "x")
        val first = session("s1", payload = payload, monitor = Monitor("m", Monitor.ErrorReason.READER_NO_ACCESS, "r"))
        store.insertSession(first).ok<Unit>()
        store.insertSessions(listOf(session("s2"), session("s3", "d"))).ok<Unit>()
        assertEquals(listOf(first), store.findSessions("id", "s1").ok())
        assertEquals(listOf(session("s2")), store.findSessions("id", "s2").ok())

        store.updateSessions(listOf(first.copy(name = "renamed"))).ok<Unit>()
        assertEquals("renamed", store.findSessions("id", "s1").ok<List<Session>>().single().name)
        // Two rows have category c, and the limit of 1 returns just one of them.
        assertEquals(1, store.findSessionsLimited("category", "c", 1).ok<List<Session>>().size)
        // findSessionsIn returns raw encoded rows and skips the unknown id zz.
        assertEquals(listOf("s1", "s3"), store.findSessionsIn("id", listOf("s1", "s3", "zz")).ok<List<EncodedEvent>>().map { it.id }.sorted())

        store.deleteSessions(listOf(session("s2"))).ok<Unit>()
        assertEquals(emptyList<Session>(), store.findSessions("id", "s2").ok())
        assertEquals(2, (store as SqliteSessionStore).loadAllSessions().getOrThrow().size)
        // Inserting an id that already exists fails instead of replacing the row.
        assertTrue((store.insertSession(session("s1")) as Result<*>).isFailure)
    }

    @Test
    fun unreadableSessionRowsFailTheFindAndBadMonitorsReadAsNone() {
        val db = DatabaseHelper(app).writableDatabase
        val store = SqliteSessionStore(db).apply { initialize() }
        val queries = SessionQueries(db)
        // This row's payload is not JSON, and the next row's monitor JSON has a type but no name.
        queries.insert(EncodedEvent("bad", "n", "c", 1L, "not json".toByteArray(), ByteArray(0))).getOrThrow()
        queries.insert(EncodedEvent("nameless", "n", "c", 1L, ByteArray(0), "{\"type\":2100}".toByteArray())).getOrThrow()
        // An undecodable payload fails the whole find. A monitor without a name reads as null,
        // matching ErrorJsonMapper's rule.
        assertTrue((store.findSessions("id", "bad") as Result<*>).isFailure)
        assertNull(store.findSessions("id", "nameless").ok<List<Session>>().single().monitor)
    }

    @Test
    fun ledgerKeepsAds() {
        val store = storage.ledgerStore
        store.insertAd(ad("a1", AdStatus.LOADED)).ok<Unit>()
        store.insertAds(listOf(ad("a2", AdStatus.SHOWN), ad("a3", AdStatus.EXPIRED), ad("b1", AdStatus.LOADED, "other"))).ok<Unit>()

        val found = store.findAd("a1", AdStatus.LOADED).ok<Ad?>()!!
        assertEquals(listOf("a1", "k", "cat"), listOf(found.id, found.name, found.category))
        assertTrue(found.payload.contentEquals(byteArrayOf(7)) && found.enabled)
        assertNull(store.findAd("a1", AdStatus.SHOWN).ok())
        // findAds selects by name, so b1 under key other is left out.
        assertEquals(listOf("a1", "a2", "a3"), ids(store.findAds("k")))
        assertEquals(listOf("a2", "a3"), store.findAdsInStates("k", listOf(AdStatus.SHOWN, AdStatus.EXPIRED)).ok<List<EventRecord>>().map { it.id }.sorted())

        store.updateAd(ad("a1", AdStatus.SHOWN)).ok<Unit>()
        store.updateAds(listOf(ad("a3", AdStatus.SHOWN))).ok<Unit>()
        assertEquals(listOf("a1", "a2", "a3"), store.findAdsInStates("k", listOf(AdStatus.SHOWN)).ok<List<EventRecord>>().map { it.id }.sorted())

        store.deleteAds(listOf(ad("a3", AdStatus.SHOWN))).ok<Unit>()
        store.replaceAds(listOf("a1"), listOf(AdStatus.LOADED)).ok<Unit>()
        // a3 was deleted, and the test expects a1 to be gone after replaceAds as well, leaving
        // only a2.
        assertEquals(listOf("a2"), (store as SqliteAdStore).getAllAds().getOrThrow().map { it.id })
    }

    @Test
    fun anUnknownStatusCodeOrADatabaseErrorFails() {
        val db = DatabaseHelper(app).writableDatabase
        val store = SqliteAdStore(db).apply { initialize() }
        // The status column holds a code that no AdStatus has, so reading these ads back fails.
        AdQueries(db).insert(EventRecord("x", "k", 1L, "c", "9", ByteArray(0), false)).getOrThrow()
        assertTrue((store.findAds("k") as Result<*>).isFailure)
        // With the table dropped, the error comes back as a failed result rather than a thrown
        // exception.
        db.execSQL("DROP TABLE ads")
        assertTrue((store.replaceAds(listOf("x"), listOf(AdStatus.LOADED)) as Result<*>).isFailure)
    }

    @Test
    fun eventsAreStoredFoundAndPruned() {
        val store = storage.counterStore
        val now = System.currentTimeMillis()
        store.insertEvent(Event("e1", "pl", now, SourceKey.REWARDED, 1.5f, Payload.ESTIMATED)).ok<Unit>()
        store.insertEvent(Event("e0", "pl", now - 2.hours.inWholeMilliseconds, SourceKey.BANNER, 0f, Payload.PRECISE)).ok<Unit>()
        assertEquals(2, store.findEventsByName("pl").ok<List<EventEntry>>().size)

        // e0 is two hours old, so pruning everything older than one hour leaves only e1.
        store.deleteOlderThan(1.hours).ok<Unit>()
        val kept = store.findEventsByName("pl").ok<List<EventEntry>>().single()
        // REWARDED is stored as source 3 and ESTIMATED as payload 2. The timestamp is cut to whole
        // seconds and then lowered by 1_500_000_000, so a now of 1_700_000_123_456 reads back as
        // 1_698_500_123_000.
        assertEquals(listOf("e1", 3, 2, now - now % 1000 - 1_500_000_000L), listOf(kept.id, kept.source, kept.payload, kept.timestamp))
    }

    @Test
    fun sqlUtilsBuildClausesAndChunkInOneTransaction() {
        // A null list gives no clause and an empty list gives empty parentheses. Otherwise there
        // is one placeholder per element.
        assertNull(SqlUtils.buildInClause(null, "IN"))
        assertEquals("IN ()", SqlUtils.buildInClause(emptyList(), "IN"))
        assertEquals("NOT IN (?,?,?)", SqlUtils.buildInClause(listOf(1, 2, 3), "NOT IN"))
        // Converting a list that holds an Int alongside a String fails.
        assertTrue(runCatching { SqlUtils.toSelectionArgs(listOf("a", 1)) }.isFailure)

        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (v TEXT)")
        val sizes = mutableListOf<Int?>()
        (1..250).map { "$it" }.chunkedTransaction(db) { sizes += it?.size }
        null.chunkedTransaction(db) { sizes += it?.size }
        assertEquals(listOf(100, 100, 50, null), sizes)

        // Both chunks run in one transaction. The second, 50-item chunk throws after its inserts,
        // so the first chunk's 100 rows are rolled back too and the table ends empty.
        val failed = runCatching {
            (1..150).map { "$it" }.chunkedTransaction(db) { chunk ->
                chunk!!.forEach { db.execSQL("INSERT INTO t VALUES (?)", arrayOf(it)) }
                if (chunk.size < 100) error("second chunk fails")
            }
        }
        assertTrue(failed.isFailure)
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "t"))
    }
}
