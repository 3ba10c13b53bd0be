/*
 * Delivers a batch of per-rule results, each pairing a rule with an optional data hash or error
 * monitor.
 */
package io.bidmachine.analytics.internal.h

import io.bidmachine.analytics.ReaderConfig
import io.bidmachine.analytics.internal.model.Monitor

interface ResultCallback {

    fun onDataLoaded(results: List<Data>)

    data class Data(
        val rule: ReaderConfig.Rule,
        val dataHash: String? = null,
        val error: Monitor? = null,
    )

}
