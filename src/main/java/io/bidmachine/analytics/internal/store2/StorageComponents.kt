package io.bidmachine.analytics.internal.store2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.dao.EventDao
import io.bidmachine.analytics.internal.dao.EventQuery
import io.bidmachine.analytics.internal.dao.EventSink
import io.bidmachine.analytics.internal.dao.SqliteAdStore
import io.bidmachine.analytics.internal.dao.SqliteEventStore
import io.bidmachine.analytics.internal.dao.SqliteSessionStore
import io.bidmachine.analytics.internal.database.DatabaseHelper
import io.bidmachine.analytics.internal.prefs.PreferencesStore
import io.bidmachine.analytics.internal.prefs.SecurePreferences

/**
 * StorageComponents — low-level SQLite wiring.
 *
 * Exposes individual stores and preferences directly.
 *
 * @param context Android Context
 */
internal class StorageComponents(context: Context) {

  /**
   * The application context outlives any Activity, so the stores and database helper built from it
   * stay valid.
   */
  val appContext: Context = context.applicationContext

  /**
   * SQLite database opener (lazy).
   */
  private val databaseHelper: DatabaseHelper by lazy {
    DatabaseHelper(appContext)
  }

  /**
   * Writable database shared by all stores (lazy).
   */
  private val database: SQLiteDatabase by lazy {
    // Opened once on first store access. Every store below receives this same instance.
    databaseHelper.writableDatabase
  }

  /**
   * Session store, initialized on first access.
   */
  val sessionStore: EventQuery by lazy {
    // initialize() runs exactly once, on first access, because it sits inside the lazy block.
    SqliteSessionStore(database).apply { initialize() }
  }

  /**
   * Ad store, initialized on first access.
   */
  val ledgerStore: EventDao by lazy {
    SqliteAdStore(database).apply { initialize() }
  }

  /**
   * Event store.
   */
  val counterStore: EventSink by lazy {
    // Unlike the other two stores, no initialize() call is made here.
    SqliteEventStore(database)
  }

  /**
   * Preferences with encoding (used by [AnalyticsComponents.prefs]).
   */
  val prefs: PreferencesStore by lazy {
    // Independent of the database. Reading prefs never opens SQLite.
    SecurePreferences(appContext)
  }
}
