/*
 * Supplies Dispatchers.Main, the coroutine dispatcher bound to the main thread.
 */
package io.bidmachine.analytics.internal.proto

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object MainDispatcherSupplier {
    fun getMainDispatcher(): CoroutineDispatcher = Dispatchers.Main
}
