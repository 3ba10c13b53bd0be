/*
 * Checks AppVersion.parse: padding to three parts, numeric ordering, folding of extra segments,
 * and null for malformed text.
 */
package io.bidmachine.analytics.internal.store2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppVersionTest {
    private fun v(s: String) = AppVersion.parse(s)

    @Test
    fun missingPartsAreZeroAndOrderIsNumeric() {
        assertEquals(v("1.2.0"), v("1.2"))
        assertEquals(v("1.0.0"), v("1"))
        assertNotEquals(v("1.2.3"), v("1.2.4"))
        // Parts compare as numbers, so 1.10 sorts after 1.9.1, and toString prints all three
        // parts.
        val sorted = listOf("2", "1.10", "1.9.1", "1.9", "0.99.99").map { v(it)!! }.sorted()
        assertEquals(listOf("0.99.99", "1.9.0", "1.9.1", "1.10.0", "2.0.0"), sorted.map { "$it" })
        assertEquals(0, v("3.4.5")!!.compareTo(v("3.4.5")!!))
    }

    @Test
    fun extraSegmentsFoldIntoPatch() {
        // Segments after the third are expected to join the patch, so 3, 4 and 5 become 30405.
        assertEquals(v("1.2.30405"), v("1.2.3.4.5"))
        assertEquals(v("1.2.3.4.5.6.7"), v("1.2.3.4.5.6.7.8"))
    }

    @Test
    fun badTextGivesNull() = listOf("", " ", "1..2", "1.x", "1.2.", "a.1").forEach { assertNull(it, v(it)) }
}
