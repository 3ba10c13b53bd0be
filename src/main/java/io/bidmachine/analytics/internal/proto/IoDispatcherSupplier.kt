/*
 * Supplies Dispatchers.IO, the coroutine pool meant for blocking I/O calls.
 */
package io.bidmachine.analytics.internal.proto

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object IoDispatcherSupplier {
    fun getIoDispatcher(): CoroutineDispatcher = Dispatchers.IO
}
