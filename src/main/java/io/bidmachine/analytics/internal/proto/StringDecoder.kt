/*
 * Small text helpers: a pass-through decode and encode, a UTC date format, and conversion between
 * maps and org.json objects. formatDate writes fixed-width, zero-padded UTC text, so Date(1500)
 * becomes "1970-01-01 00:00:01.500" and later times sort later as text. toJson and toMap turn
 * nested structures into JSON and back.
 */
package io.bidmachine.analytics.internal.proto

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Text helpers shared by the stores and trackers. decode and encode hand the text back unchanged:
 * this project decodes none of its hidden strings.
 */
object StringDecoder {

    @JvmStatic
    fun decode(text: String): String = text

    @JvmStatic
    fun encode(text: String): String = text

    /**
     * UTC text that sorts as time does, so date columns compare as text.
     */
    @JvmStatic
    fun formatDate(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(date)

    /**
     * Nested maps and lists become nested objects and arrays.
     */
    @JvmStatic
    fun toJson(map: Map<*, *>): JSONObject = JSONObject(map)

    /**
     * Keys follow the object's own iteration order, and every value passes through fromJson.
     */
    @JvmStatic
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { fromJson(json.get(it)) }

    /**
     * Recurses, so nested objects become maps and arrays become lists at any depth.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        // JSON null becomes Kotlin null rather than the NULL sentinel object.
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> value
    }
}
