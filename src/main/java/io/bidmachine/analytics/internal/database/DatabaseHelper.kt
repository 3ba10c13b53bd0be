/*
 * Opens analytics.db at version 1 and creates only the events table when the file is new.
 */
package io.bidmachine.analytics.internal.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.bidmachine.analytics.internal.query.EventQueries

/**
 * Opens the analytics database. It creates the events table; the session and ad stores create
 * their own tables when they are initialized.
 */
internal class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "analytics.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // getOrThrow rethrows a failed CREATE, so opening the database fails rather than going on
        // without an events table.
        EventQueries(db).createTable().getOrThrow()
    }

    /**
     * Version 1 is the only version, so no upgrade step runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
