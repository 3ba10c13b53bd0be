/*
 * An ad row: the status is persisted as a numeric code and the payload as raw bytes.
 */
package io.bidmachine.analytics.internal.model

data class Ad(
    val id: String,
    val name: String,
    val timestamp: Long,
    val category: String,
    val status: AdStatus,
    val payload: ByteArray,
    val enabled: Boolean,
) {

    enum class AdStatus { LOADED, SHOWN, EXPIRED }
}
