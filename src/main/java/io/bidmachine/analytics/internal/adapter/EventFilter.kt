/*
 * A filter answers, for a source version that may be null, whether the stats or the view stream
 * may be followed, and supplies the stats params.
 */
package io.bidmachine.analytics.internal.adapter

import io.bidmachine.analytics.internal.store2.AppVersion

/**
 * Handed in by the caller through [AdapterBase.AdapterConfig.filter]: which sources a tracker may
 * follow on each stream, and the params the stats stream is given.
 */
internal interface EventFilter {

    fun isStatsAllowed(sourceId: AppVersion?): Boolean

    fun isViewAllowed(sourceId: AppVersion?): Boolean

    fun params(): Map<String, Any?>
}
