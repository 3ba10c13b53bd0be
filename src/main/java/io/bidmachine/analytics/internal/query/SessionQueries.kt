/*
 * Sessions-table SQL over EncodedEvent rows, with every call wrapped in runCatching. Lookups take
 * a column name spliced into the WHERE text and a value bound as an argument. Batch inserts and
 * updates each run in one transaction, and reads map columns by their position in COLUMNS.
 */
package io.bidmachine.analytics.internal.query

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.proto.SqlUtils.buildInClause
import io.bidmachine.analytics.internal.proto.SqlUtils.chunkedTransaction
import io.bidmachine.analytics.internal.proto.SqlUtils.toSelectionArgs
import io.bidmachine.analytics.internal.store.EncodedEvent

/**
 * SQL of the sessions table. A session is looked up by a column name and the value it must hold.
 */
internal class SessionQueries(private val database: SQLiteDatabase) {

    fun createTable() = runCatching {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (id TEXT PRIMARY KEY, name TEXT, category TEXT, " +
                "timestamp INTEGER, payload BLOB, extras BLOB)"
        )
    }

    fun insert(event: EncodedEvent) = runCatching { insertRow(event) }

    /**
     * Runs in one transaction: a duplicate id in the list rolls back the rows inserted before it.
     */
    fun insertAll(events: List<EncodedEvent>) = runCatching {
        database.inTransaction { events.forEach(::insertRow) }
    }

    fun updateAll(events: List<EncodedEvent>) = runCatching {
        // Each update matches by id and rewrites all columns; an id with no row changes nothing.
        database.inTransaction {
            events.forEach { database.update(TABLE, it.toValues(), "id = ?", arrayOf(it.id)) }
        }
    }

    /**
     * Deletes by id only, in chunks, through deleteIn.
     */
    fun deleteAll(events: List<EncodedEvent>) = runCatching {
        database.deleteIn(TABLE, "id", events.map { it.id })
    }

    /**
     * The field text becomes part of the SQL, so it must be a column name of this table, such as
     * id or name; only the value is bound.
     */
    fun find(field: String, value: String) = runCatching { read("$field = ?", arrayOf(value)) }

    /**
     * A limit of 3 becomes the text "3" for the query's LIMIT.
     */
    fun findLimited(field: String, value: String, limit: Int) =
        runCatching { read("$field = ?", arrayOf(value), limit.toString()) }

    /**
     * Rows from every chunk are appended, so the result holds all matches across the chunks.
     */
    fun findIn(field: String, values: List<String>) = runCatching {
        buildList {
            values.chunkedTransaction(database) { chunk ->
                addAll(read("$field ${buildInClause(chunk, "IN")}", toSelectionArgs(chunk)))
            }
        }
    }

    fun selectAll() = runCatching { read(null, null) }

    private fun insertRow(event: EncodedEvent) {
        database.insertOrThrow(TABLE, null, event.toValues())
    }

    /**
     * payload and extras are stored as blobs, as given.
     */
    private fun EncodedEvent.toValues() = ContentValues().apply {
        put("id", id)
        put("name", name)
        put("category", category)
        put("timestamp", timestamp)
        put("payload", payload)
        put("extras", extras)
    }

    /**
     * Indexes 0 to 5 follow COLUMNS, and the timestamp is read as a Long.
     */
    private fun read(selection: String?, args: Array<String>?, limit: String? = null): List<EncodedEvent> =
        database.readRows(TABLE, COLUMNS, selection, args, limit) { cursor ->
            EncodedEvent(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getBlob(4),
                cursor.getBlob(5),
            )
        }

    private companion object {
        const val TABLE = "sessions"
        val COLUMNS = arrayOf("id", "name", "category", "timestamp", "payload", "extras")
    }
}
