package io.bidmachine.analytics.internal.query

import android.database.sqlite.SQLiteDatabase

/**
 * Runs [block] in one transaction: if it throws, nothing it wrote is kept.
 */
internal fun SQLiteDatabase.inTransaction(block: () -> Unit) {
    beginTransaction()
    try {
        block()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
