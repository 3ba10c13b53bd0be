/*
 * All events-table calls return a Result. Insert and delete are shaped to Result<Unit>, and reads
 * build EventEntry values by column position.
 */
package io.bidmachine.analytics.internal.query

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.store.EventEntry

/**
 * SQL of the events table. The date column holds StringDecoder.formatDate text, which sorts as
 * time does, so rows are pruned by comparing it as text.
 */
internal class EventQueries(private val database: SQLiteDatabase) {

    fun createTable() = runCatching {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (id TEXT PRIMARY KEY, name TEXT, date TEXT, " +
                "source INTEGER, timestamp INTEGER, payload INTEGER)"
        )
    }

    /**
     * insertOrThrow turns a duplicate id into a failed Result.
     */
    fun insert(entry: EventEntry) = runCatching {
        val values = ContentValues().apply {
            put("id", entry.id)
            put("name", entry.name)
            put("date", entry.date)
            put("source", entry.source)
            put("timestamp", entry.timestamp)
            put("payload", entry.payload)
        }
        database.insertOrThrow(TABLE, null, values)
        // Unit drops the row id, so the Result carries no value.
        Unit
    }

    fun findByName(name: String) = runCatching {
        database.readRows(TABLE, COLUMNS, "name = ?", arrayOf(name)) { cursor ->
            EventEntry(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getLong(4),
                cursor.getInt(5),
            )
        }
    }

    fun deleteBefore(date: String) = runCatching {
        // Strict less-than keeps a row whose date text equals the cutoff. The text comparison
        // follows time order only when both sides are formatDate text.
        database.delete(TABLE, "date < ?", arrayOf(date))
        Unit
    }

    private companion object {
        const val TABLE = "events"
        val COLUMNS = arrayOf("id", "name", "date", "source", "timestamp", "payload")
    }
}
