/*
 * Checks the state rules of ComponentLifecycle through a recorder subclass that logs each callback
 * and can be made to throw. The first test traces which calls reach a callback. The second shows
 * that a throwing release escapes, while throwing enable and pause callbacks do not.
 */
package io.bidmachine.analytics.internal.h

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentLifecycleTest {
    private class Rec : ComponentLifecycle() {
        override val name: String? = null
        val calls = mutableListOf<String>()
        var fail = false

        private fun log(s: String) {
            calls += s
            // Logs first and then throws, so a failing callback still shows up in calls.
            if (fail) error(s)
        }

        override fun onCreate(context: Context) = log("create")
        override fun release(params: Any?) = log("release")
        override fun onEnable(context: Context) = log("enable")
        override fun onPause(context: Context) = log("pause")
    }

    @Test
    fun enableOnlyFollowsDisableOrPause() {
        val ctx = RuntimeEnvironment.getApplication()
        val c = Rec()
        // Before create, enable and disable log nothing.
        c.enable(ctx)
        c.disable(null)
        c.create(ctx)
        // The second create is ignored.
        c.create(ctx)
        // Enable straight after create logs nothing; the disable below logs release, and only
        // after that does enable log.
        c.enable(ctx)
        c.disable(null)
        c.enable(ctx)
        c.enable(ctx)
        // By the expected list, this disable after an enable logs nothing, and neither does the
        // second pause, while the enable after pause logs again.
        c.disable(null)
        c.pause(ctx)
        c.pause(ctx)
        c.enable(ctx)
        assertEquals(listOf("create", "release", "enable", "pause", "enable"), c.calls)
    }

    @Test
    fun releaseFailurePropagatesButCallbackFailuresAreSwallowed() {
        val ctx = RuntimeEnvironment.getApplication()
        val c = Rec()
        c.create(ctx)
        c.fail = true
        // The release is logged, and then its exception escapes disable.
        assertThrows(IllegalStateException::class.java) { c.disable(null) }
        // This enable logs nothing, and the next disable logs release again, so the failed release
        // did not count.
        c.enable(ctx)
        c.fail = false
        c.disable(null)
        c.fail = true
        // Each of these three callbacks throws, yet nothing escapes and each step still takes
        // effect: pause follows the failed enable, and enable follows the failed pause.
        c.enable(ctx)
        c.pause(ctx)
        c.enable(ctx)
        assertEquals(listOf("create", "release", "release", "enable", "pause", "enable"), c.calls)
    }
}
