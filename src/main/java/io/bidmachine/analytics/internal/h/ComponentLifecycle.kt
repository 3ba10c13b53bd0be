/*
 * Drives a subclass through a lock-guarded state machine whose hooks run only on allowed
 * transitions. Calls made in any other state return silently, so a new component needs create,
 * then disable, before enable has any effect.
 */
package io.bidmachine.analytics.internal.h

import android.content.Context

internal abstract class ComponentLifecycle {

    enum class State {
        EMPTY,
        CREATED,
        ENABLED,
        DISABLED,
        DESTROYED
    }

    abstract val name: String?

    private val lock = Any()
    private var state = State.EMPTY

    companion object

    fun create(context: Context) = synchronized(lock) {
        // Only the first create runs onCreate. If onCreate throws, the state stays EMPTY, so a
        // later create tries again.
        if (state != State.EMPTY) return@synchronized
        onCreate(context)
        state = State.CREATED
    }

    fun enable(context: Context) = synchronized(lock) {
        if (state != State.DISABLED) return@synchronized
        // Failures while enabling are swallowed; the state still advances.
        runCatching { onEnable(context) }
        state = State.ENABLED
    }

    fun disable(params: Any?) = synchronized(lock) {
        // Release runs before the state changes, so a release that throws leaves the state as it
        // was.
        if (state != State.CREATED && state != State.DISABLED) return@synchronized
        release(params)
        state = State.DISABLED
    }

    fun pause(context: Context) = synchronized(lock) {
        if (state != State.ENABLED) return@synchronized
        runCatching { onPause(context) }
        state = State.DISABLED
    }

    abstract fun onCreate(context: Context)
    abstract fun release(params: Any?)
    abstract fun onEnable(context: Context)
    abstract fun onPause(context: Context)
}
