/*
 * Helpers for parameterized IN-style clauses, selection arguments and chunked work inside one
 * SQLite transaction.
 */
package io.bidmachine.analytics.internal.proto

import android.database.sqlite.SQLiteDatabase

internal object SqlUtils {
    /**
     * Three values with operator "IN" give "IN (?,?,?)".
     */
    fun buildInClause(values: List<Any>?, operator: String): String? {
        if (values == null) return null
        val placeholders = values.joinToString(",") { "?" }
        return "$operator ($placeholders)"
    }

    /**
     * A non-String element throws ClassCastException.
     */
    fun toSelectionArgs(values: List<*>?): Array<String>? =
        values?.map { it as String }?.toTypedArray()

    // A null list invokes the block once with null; otherwise every chunk runs inside one transaction.
    fun List<String>?.chunkedTransaction(
        database: SQLiteDatabase,
        chunkSize: Int = 100,
        block: (List<String>?) -> Unit,
    ) {
        if (this == null) {
            block(null)
            return
        }
        database.beginTransaction()
        try {
            // For example, 250 ids run as chunks of 100, 100 and 50; an exception skips
            // setTransactionSuccessful, so endTransaction rolls back every chunk.
            chunked(chunkSize).forEach(block)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
