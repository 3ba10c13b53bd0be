/*
 * SQLite helpers used by the query classes: a transaction wrapper, a row reader that closes its
 * cursor, and a chunked IN delete.
 */
package io.bidmachine.analytics.internal.query

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.proto.SqlUtils.buildInClause
import io.bidmachine.analytics.internal.proto.SqlUtils.chunkedTransaction
import io.bidmachine.analytics.internal.proto.SqlUtils.toSelectionArgs

/**
 * Runs [block] in one transaction: if it throws, nothing it wrote is kept.
 */
internal fun SQLiteDatabase.inTransaction(block: () -> Unit) {
    // The transaction is marked successful only after block returns. endTransaction in finally
    // then commits, or rolls back when block throws, and the exception still propagates.
    beginTransaction()
    try {
        block()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/**
 * Reads the [columns] of the rows that [selection] picks, each row turned into a value by [row].
 */
internal fun <T> SQLiteDatabase.readRows(
    table: String,
    columns: Array<String>,
    selection: String?,
    args: Array<String>?,
    limit: String? = null,
    row: (Cursor) -> T,
): List<T> =
    query(table, columns, selection, args, null, null, null, limit).use { cursor ->
        buildList {
            // use closes the cursor even when row throws.
            while (cursor.moveToNext()) add(row(cursor))
        }
    }

/**
 * Deletes the rows whose [column] holds one of [values], in chunks inside one transaction.
 */
internal fun SQLiteDatabase.deleteIn(table: String, column: String, values: List<String>) {
    // Each chunk runs its own DELETE, with the chunk's values bound as the IN arguments.
    values.chunkedTransaction(this) { chunk ->
        delete(table, "$column ${buildInClause(chunk, "IN")}", toSelectionArgs(chunk))
    }
}
