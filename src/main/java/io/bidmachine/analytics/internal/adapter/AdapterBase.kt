/*
 * Base of every tracker. Subclasses name themselves and implement the four lifecycle steps, while
 * the base keeps one flag that turns true, and stays true, once reportGotEvent is called.
 */
package io.bidmachine.analytics.internal.adapter

import android.content.Context
import io.bidmachine.analytics.internal.h.EventListener

/**
 * Base of the trackers. The caller drives it: onInit, attachEvent, onStart, then onStop.
 */
abstract class AdapterBase<C : AdapterBase.AdapterConfig> {

    abstract val trackerName: String

    /**
     * True once the tracker has received an event.
     */
    @Volatile
    var gotEvent: Boolean = false
        /**
         * Only reportGotEvent writes it, and the shown code never sets it back to false.
         */
        private set

    abstract fun onInit(context: Context)

    abstract fun attachEvent(config: C)

    abstract fun onStart(context: Context)

    abstract fun onStop(context: Context)

    open fun reset(context: Context) {
    }

    fun reportGotEvent() {
        gotEvent = true
    }

    interface Extras

    class AdapterConfig(
        val placementId: String?,
        val listener: EventListener?,
        val filter: Any?,
        val extras: Extras?,
    )
}
