/*
 * A failure report that is sent through EventListener.dispatchEvent.
 */
package io.bidmachine.analytics.internal.model

/**
 * A failure report: which part failed, the kind of failure and a free-text reason.
 */
data class Monitor(
    val name: String,
    val type: ErrorReason,
    val reason: String,
) {

    /**
     * The reasons fall into two families, MONITOR and READER, each split into invalid, no content
     * and bad content, plus READER_NO_ACCESS and UNKNOWN.
     */
    enum class ErrorReason {
        UNKNOWN,
        MONITOR_INVALID,
        MONITOR_NO_CONTENT,
        MONITOR_BAD_CONTENT,
        READER_INVALID,
        READER_NO_CONTENT,
        READER_BAD_CONTENT,
        READER_NO_ACCESS
    }
}
