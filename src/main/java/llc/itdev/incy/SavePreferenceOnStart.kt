/*
 * Suspends while it records in preferences that the app has launched.
 */
package llc.itdev.incy

import llc.itdev.incy.data.local.PreferencesManager

internal class SavePreferenceOnStart(
    private val preferences: PreferencesManager
) {
    suspend fun run() {
        preferences.setLaunched(true)
    }
}
