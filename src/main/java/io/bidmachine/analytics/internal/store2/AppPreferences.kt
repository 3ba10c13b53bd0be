/*
 * Preferences that forward every read and write to the wrapped store while adding the set's shared
 * streams. Each instance builds its own KeyRegistry and SdkHook once, and the accessors always
 * return those same objects.
 */
package io.bidmachine.analytics.internal.store2

import io.bidmachine.analytics.internal.hook.KeyRegistry
import io.bidmachine.analytics.internal.hook.SdkHook
import io.bidmachine.analytics.internal.prefs.PreferencesStore

/**
 * Preferences of one component set, handed on to [store]; it also holds the set's one
 * [KeyRegistry] and one [SdkHook], so every tracker built from the set listens to the same streams.
 */
internal class AppPreferences(store: PreferencesStore) : PreferencesStore by store {

    /**
     * Created together with the preferences, so all callers of one instance see one registry.
     */
    private val registry = KeyRegistry()
    private val hook = SdkHook()

    fun keyRegistry(): KeyRegistry = registry

    fun sdkHook(): SdkHook = hook
}
