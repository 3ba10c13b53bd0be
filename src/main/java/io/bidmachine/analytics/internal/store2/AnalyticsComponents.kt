package io.bidmachine.analytics.internal.store2

import android.content.Context
import io.bidmachine.util.time.SystemTimeManagerInstance
import io.bidmachine.util.time.TimeManagerInstance

/**
 * AnalyticsComponents — thin facade over [StorageComponents] that exposes an
 * [AnalyticsTracker], [AppPreferences] and a TimeManager.
 *
 * The raw storage components ([StorageComponents.sessionStore], [StorageComponents.ledgerStore],
 * [StorageComponents.counterStore]) remain accessible via [storage].
 *
 * @param context Android Context
 */
internal class AnalyticsComponents(context: Context) {

  /**
   * Only the application context is kept, so this holder never pins a shorter-lived Context.
   */
  val appContext: Context = context.applicationContext

  /**
   * Low-level storage layer: SQLite database, stores, preferences.
   */
  val storage: StorageComponents by lazy {
    // Nothing is opened until storage is first touched.
    StorageComponents(appContext)
  }

  /**
   * High-level analytics tracker.
   */
  val tracker: AnalyticsTracker by lazy {
    AnalyticsTracker(storage.counterStore)
  }

  /**
   * TimeManager backed by the system clock.
   */
  val timeManager: TimeManagerInstance by lazy {
    SystemTimeManagerInstance()
  }

  /**
   * Preferences wrapper built on the underlying [StorageComponents.prefs].
   */
  val prefs: AppPreferences by lazy {
    // Touching prefs builds storage as well, though not its database.
    AppPreferences(storage.prefs)
  }
}
