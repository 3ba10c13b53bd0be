/*
 * One lookup by key; a key with no answer gives null rather than throwing.
 */
package io.bidmachine.analytics.internal.h

/**
 * Answers a caller's question by key; null when the key is not answered.
 */
interface DataSink {

    fun queryFlag(key: String): Any?
}
