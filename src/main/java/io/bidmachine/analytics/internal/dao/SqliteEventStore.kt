/*
 * Stores and reads Event records through EventQueries, which is built lazily, and prunes old rows
 * by comparing against a formatted timestamp.
 */
package io.bidmachine.analytics.internal.dao

import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.query.EventQueries
import io.bidmachine.analytics.internal.model.Event
import io.bidmachine.analytics.internal.proto.StringDecoder
import io.bidmachine.analytics.internal.store.toRecord
import java.util.Date
import kotlin.time.Duration

internal class SqliteEventStore(private val database: SQLiteDatabase) : EventSink {
    private val queries by lazy { EventQueries(database) }

    override fun insertEvent(event: Event): Result<Unit> =
        queries.insert(event.toRecord())

    override fun findEventsByName(name: String) =
        queries.findByName(name)

    override fun deleteOlderThan(duration: Duration): Result<Unit> {
        // For example, a 7-day duration is 604,800,000 ms, so a clock of 1,000,000,000,000 gives a
        // cutoff of 999,395,200,000 before formatting.
        val cutoff = System.currentTimeMillis() - duration.inWholeMilliseconds
        val timestamp = StringDecoder.formatDate(Date(cutoff))
        return queries.deleteBefore(timestamp)
    }
}
