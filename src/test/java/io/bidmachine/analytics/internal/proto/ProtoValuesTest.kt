/*
 * Checks how the ProtoValues converters build protobuf wrapper and struct values.
 */
package io.bidmachine.analytics.internal.proto

import com.explorestack.protobuf.ByteString
import com.explorestack.protobuf.Value.KindCase.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtoValuesTest {
    @Test
    fun buildsWrappers() {
        val ts = ProtoValues.toTimestamp(1500)
        // The input is in milliseconds: 1500 splits into 1 second and 500,000,000 nanos.
        assertEquals(1L to 500_000_000, ts.seconds to ts.nanos)
        assertEquals("a", ProtoValues.toStringValue("a").value)
        assertTrue(ProtoValues.toBoolValue(true).value)
        // Text is stored as its UTF-8 bytes, so the two-byte é comes back unchanged.
        assertEquals(ByteString.copyFromUtf8("é"), ProtoValues.toBytesValue("é").value)
    }

    @Test
    fun convertsNestedMapsAndLists() {
        // A value whose toString throws.
        val bad = object { override fun toString(): String = error("bad") }
        val s = ProtoValues.toStruct(
            mapOf("n" to 3, "b" to true, null to 'c', "x" to bad, "m" to mapOf("l" to listOf(1.5, false, null, bad, listOf("y")))),
        ).fieldsMap
        // x is absent because the entry whose value cannot be converted is dropped, and the null
        // key becomes the text "null".
        val kinds = mapOf("n" to NUMBER_VALUE, "b" to BOOL_VALUE, "null" to STRING_VALUE, "m" to STRUCT_VALUE)
        assertEquals(kinds, s.mapValues { it.value.kindCase })
        // Integers become doubles, so 3 reads back as 3.0, and a Char becomes a string.
        assertEquals(3.0 to "c", s["n"]!!.numberValue to s["null"]!!.stringValue)
        val l = s["m"]!!.structValue.fieldsMap["l"]!!.listValue.valuesList
        // In the list, null becomes a string and bad is dropped, so the nested list moves to index
        // 3.
        assertEquals(listOf(NUMBER_VALUE, BOOL_VALUE, STRING_VALUE, LIST_VALUE), l.map { it.kindCase })
        // A null list element reads back as the text "null".
        assertEquals(listOf("null", "y"), listOf(l[2].stringValue, l[3].listValue.getValues(0).stringValue))
    }
}
