/*
 * Key-value string preferences, where each read supplies a default for an absent key.
 */
package io.bidmachine.analytics.internal.prefs

internal interface PreferencesStore {

    fun getString(key: String, defaultValue: String): String

    /**
     * A null value removes the key.
     */
    fun putString(key: String, value: String?)
}
