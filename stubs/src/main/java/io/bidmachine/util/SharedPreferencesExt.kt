// Stand-in for the util package of an outside library that no registry serves: the two
// SharedPreferences extensions that SecurePreferences calls.
package io.bidmachine.util

import android.content.SharedPreferences

fun SharedPreferences.optStringOrNull(key: String, defaultValue: String?): String? =
    getString(key, defaultValue)

/**
 * Stores [value] under [key]; a null value removes the key.
 */
fun SharedPreferences.putStringOrRemove(key: String, value: String?) {
    val editor = edit()
    if (value == null) editor.remove(key) else editor.putString(key, value)
    editor.apply()
}
