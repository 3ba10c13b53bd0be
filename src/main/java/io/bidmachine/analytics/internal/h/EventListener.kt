/*
 * Two channels for a tracker's output: plain event maps, and failures as Monitors.
 */
package io.bidmachine.analytics.internal.h

import io.bidmachine.analytics.internal.model.Monitor

/**
 * Receives what a tracker reports: event maps, and failures as a [Monitor].
 */
interface EventListener {

    fun dispatchMap(data: Map<String, Any>)

    fun dispatchEvent(monitor: Monitor)
}
