/*
 * Supplies Dispatchers.Default, the shared pool for CPU-bound coroutine work.
 */
package io.bidmachine.analytics.internal.proto

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object DefaultDispatcherSupplier {
    fun getDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default
}
