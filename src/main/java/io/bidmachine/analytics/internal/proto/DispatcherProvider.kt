/*
 * Wraps three dispatcher suppliers in lazy properties, so each supplier runs at most once, when
 * its dispatcher is first read. getInstance() returns one shared provider built from the Main, IO
 * and Default supplier objects.
 */
package io.bidmachine.analytics.internal.proto

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Provides lazily created main, IO and default coroutine dispatchers.
 */
class DispatcherProvider(
    mainPropertyProvider: () -> CoroutineDispatcher,
    ioPropertyProvider: () -> CoroutineDispatcher,
    defaultPropertyProvider: () -> CoroutineDispatcher,
) {
    private val mainDispatcher: CoroutineDispatcher by lazy { mainPropertyProvider() }
    /**
     * Renames the generated JVM getter so it does not clash with getIoDispatcher() below.
     */
    @get:JvmName("ioDispatcher")
    private val ioDispatcher: CoroutineDispatcher by lazy { ioPropertyProvider() }
    @get:JvmName("defaultDispatcher")
    private val defaultDispatcher: CoroutineDispatcher by lazy { defaultPropertyProvider() }

    fun getIoDispatcher(): CoroutineDispatcher = ioDispatcher
    fun getDefaultDispatcher(): CoroutineDispatcher = defaultDispatcher

    companion object {
        private val instance = DispatcherProvider(
            MainDispatcherSupplier::getMainDispatcher,
            IoDispatcherSupplier::getIoDispatcher,
            DefaultDispatcherSupplier::getDefaultDispatcher,
        )
        @JvmStatic fun getInstance(): DispatcherProvider = instance
    }
}
