package io.bidmachine.analytics.internal.prefs

import android.content.Context
import android.content.SharedPreferences
import io.bidmachine.analytics.internal.proto.StringDecoder
import io.bidmachine.util.optStringOrNull
import io.bidmachine.util.putStringOrRemove

/**
 * SharedPreferences wrapper that stores keys and values in encoded form.
 *
 * Keys and values are encoded before storage and values are decoded on retrieval.
 */
internal class SecurePreferences private constructor(
    private val prefs: SharedPreferences
) : PreferencesStore {

    /**
     * Creates a wrapper over the named SharedPreferences of the given Context.
     */
    constructor(
        context: Context,
        name: String = "BidMachinePrefExt",
        mode: Int = Context.MODE_PRIVATE
    ) : this(context.getSharedPreferences(name, mode))

    /**
     * Encodes a key (or value) for storage.
     */
    private fun encodeKey(key: String): String {
        // Values go through this same encoder, so what is stored under a key is always in encoded
        // form.
        return StringDecoder.encode(key)
    }

    /**
     * Decodes a stored value.
     * Returns null if decoding fails.
     */
    private fun decodeValue(encodedValue: String): String? {
        // Catching Throwable means a corrupt or foreign stored value reads as absent rather than
        // crashing the caller.
        return try {
            StringDecoder.decode(encodedValue)
        } catch (e: Throwable) {
            null
        }
    }

    override fun getString(key: String, defaultValue: String): String {
        val encodedKey = encodeKey(key)
        // Looked up by the encoded key, so entries written under the plain key are never seen
        // here.
        val encodedValue = prefs.optStringOrNull(encodedKey, null)
        return if (encodedValue != null) {
            // An undecodable stored value yields defaultValue, the same as a missing key.
            decodeValue(encodedValue) ?: defaultValue
        } else {
            defaultValue
        }
    }

    override fun putString(key: String, value: String?) {
        val encodedKey = encodeKey(key)
        // A null value stays null and is handed on unencoded.
        val encodedValue = value?.let { encodeKey(it) }
        prefs.putStringOrRemove(encodedKey, encodedValue)
    }
}
