/*
 * Conversions between models and stored rows. Sessions and events go through EventSerializer and
 * RecordMapper, while ads convert here, with the status turned into a code text and back.
 */
package io.bidmachine.analytics.internal.store

import io.bidmachine.analytics.internal.model.Ad
import io.bidmachine.analytics.internal.model.Ad.AdStatus
import io.bidmachine.analytics.internal.model.Event
import io.bidmachine.analytics.internal.model.Session

fun Session.toEncoded(): EncodedEvent = EventSerializer.toEncoded(this)

fun EncodedEvent.toSession(): Session = EventSerializer.toSession(this)

fun Event.toRecord(): EventEntry = RecordMapper.toRecord(this)

/**
 * The status is stored as the text of its code.
 */
fun Ad.toRecord(): EventRecord =
    EventRecord(id, name, timestamp, category, status.toStatusValue().toString(), payload, enabled)

/**
 * A status text that is not a known code throws.
 */
fun EventRecord.toAd(): Ad {
    // Throws NumberFormatException when the text is not a number.
    val code = status.toInt()
    // A number with no matching status, such as "4", throws NoSuchElementException from first; "2"
    // gives SHOWN.
    val adStatus = AdStatus.entries.first { it.toStatusValue() == code }
    return Ad(id, name, timestamp, category, adStatus, payload, isEnabled)
}

/**
 * These codes are persisted, so renumbering changes how rows already written are read.
 */
fun AdStatus.toStatusValue(): Int = when (this) {
    AdStatus.LOADED -> 1
    AdStatus.SHOWN -> 2
    AdStatus.EXPIRED -> 3
}
