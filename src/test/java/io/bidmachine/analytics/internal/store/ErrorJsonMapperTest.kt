/*
 * Checks that ErrorJsonMapper writes each Monitor error reason as its numeric code and reads it
 * back, and that reading tolerates odd input.
 */
package io.bidmachine.analytics.internal.store

import io.bidmachine.analytics.internal.model.Monitor
import io.bidmachine.analytics.internal.model.Monitor.ErrorReason
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ErrorJsonMapperTest {
    private fun read(s: String) = ErrorJsonMapper.asMonitor(JSONObject(s))

    @Test
    fun everyReasonRoundTripsThroughItsCode() {
        val codes = listOf(2000, 2100, 2101, 2102, 2200, 2201, 2202, 2203)
        // The codes pair with the enum in declaration order. The size check keeps zip from
        // silently dropping a reason.
        assertEquals(codes.size, ErrorReason.values().size)
        ErrorReason.values().zip(codes).forEach { (type, code) ->
            val json = ErrorJsonMapper.toJson(Monitor("n", type, "r"))
            assertEquals(code, json.getInt("type"))
            assertEquals(Monitor("n", type, "r"), ErrorJsonMapper.asMonitor(json))
        }
    }

    @Test
    fun readsBadJsonLeniently() {
        // An unknown code reads as UNKNOWN and a missing reason as an empty string. A missing
        // name, a non-numeric type or no type at all give null.
        assertEquals(Monitor("n", ErrorReason.UNKNOWN, "r"), read("""{"name":"n","type":9,"reason":"r"}"""))
        assertEquals(Monitor("n", ErrorReason.READER_NO_ACCESS, ""), read("""{"name":"n","type":2203}"""))
        listOf("""{"type":2100}""", """{"name":"n","type":"x"}""", """{"name":"n"}""").forEach { assertNull(it, read(it)) }
    }
}
