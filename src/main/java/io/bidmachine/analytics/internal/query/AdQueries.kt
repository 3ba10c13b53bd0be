/*
 * Wraps every ads-table operation in runCatching, so SQL errors come back as a failed Result
 * instead of throwing. Single writes and batch writes share insertRow and updateRow. Each batch
 * runs in one transaction, so one failed row undoes the whole batch. All reads go through read,
 * which maps columns by their position in COLUMNS.
 */
package io.bidmachine.analytics.internal.query

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.proto.SqlUtils.buildInClause
import io.bidmachine.analytics.internal.proto.SqlUtils.chunkedTransaction
import io.bidmachine.analytics.internal.proto.SqlUtils.toSelectionArgs
import io.bidmachine.analytics.internal.store.EventRecord

/**
 * SQL of the ads table. An ad's key is its name; its status is stored as the text of its code.
 */
internal class AdQueries(private val database: SQLiteDatabase) {

    /**
     * IF NOT EXISTS makes repeated calls harmless once the table exists.
     */
    fun createTable() = runCatching {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (id TEXT PRIMARY KEY, name TEXT, timestamp INTEGER, " +
                "category TEXT, status TEXT, payload BLOB, enabled INTEGER)"
        )
    }

    fun insert(record: EventRecord) = runCatching { insertRow(record) }

    fun update(record: EventRecord) = runCatching { updateRow(record) }

    /**
     * Runs in one transaction: a duplicate id rolls back every insert made before it in the list.
     */
    fun insertAll(records: List<EventRecord>) = runCatching {
        database.inTransaction { records.forEach(::insertRow) }
    }

    /**
     * Records whose id has no row match nothing and are skipped without error.
     */
    fun updateAll(records: List<EventRecord>) = runCatching {
        database.inTransaction { records.forEach(::updateRow) }
    }

    /**
     * Deletes by id only; the records' other fields are ignored.
     */
    fun deleteAll(records: List<EventRecord>) = deleteByIds(records.map { it.id })

    fun deleteByIds(ids: List<String>) = runCatching { database.deleteIn(TABLE, "id", ids) }

    /**
     * Statuses must be the stored code texts, such as "1" for LOADED.
     */
    fun deleteByStatus(statuses: List<String>) = runCatching { database.deleteIn(TABLE, "status", statuses) }

    /**
     * firstOrNull gives a successful null when no row matches.
     */
    fun find(id: String, status: String) =
        runCatching { read("id = ? AND status = ?", arrayOf(id, status)).firstOrNull() }

    fun findByKey(key: String) = runCatching { read("name = ?", arrayOf(key)) }

    fun findIn(key: String, values: List<String>) = runCatching {
        buildList {
            values.chunkedTransaction(database) { chunk ->
                val selection = "name = ? AND status ${buildInClause(chunk, "IN")}"
                // The name key comes first to fill the first placeholder, and then the chunk's
                // statuses fill the IN list.
                addAll(read(selection, arrayOf(key) + toSelectionArgs(chunk).orEmpty()))
            }
        }
    }

    fun selectAll() = runCatching { read(null, null) }

    /**
     * insertOrThrow turns a duplicate id into an exception, which the callers' runCatching turns
     * into a failure.
     */
    private fun insertRow(record: EventRecord) {
        database.insertOrThrow(TABLE, null, record.toValues())
    }

    private fun updateRow(record: EventRecord) {
        // Rewrites every column of the row with the same id, the id included.
        database.update(TABLE, record.toValues(), "id = ?", arrayOf(record.id))
    }

    private fun EventRecord.toValues() = ContentValues().apply {
        put("id", id)
        put("name", name)
        put("timestamp", timestamp)
        put("category", category)
        put("status", status)
        put("payload", payload)
        // The Boolean is written as 1 or 0, which read turns back into a Boolean with != 0.
        put("enabled", isEnabled)
    }

    /**
     * Column indexes follow the order of COLUMNS, so changing one list without the other misreads
     * rows.
     */
    private fun read(selection: String?, args: Array<String>?): List<EventRecord> =
        database.readRows(TABLE, COLUMNS, selection, args) { cursor ->
            EventRecord(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getBlob(5),
                cursor.getInt(6) != 0,
            )
        }

    private companion object {
        const val TABLE = "ads"
        val COLUMNS = arrayOf("id", "name", "timestamp", "category", "status", "payload", "enabled")
    }
}
