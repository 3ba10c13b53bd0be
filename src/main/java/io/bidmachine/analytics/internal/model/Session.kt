/*
 * A session: a payload map plus an optional failure Monitor.
 */
package io.bidmachine.analytics.internal.model

data class Session(
    val id: String,
    val name: String,
    val category: String,
    val timestamp: Long,
    val payload: Map<String, Any?>,
    val monitor: Monitor?,
)
