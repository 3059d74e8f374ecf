/*
 * Reads the current autostart preference and passes it to AutostartManager.migrateIfNeeded. It
 * holds AutostartManager.updateMutex the whole time.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.AutostartManager

internal class MigrateIfNeeded(
    private val preferences: PreferencesManager
) {
    suspend fun run() {
        AutostartManager.updateMutex.withLock {
            // Takes the first value from the flow, then stops collecting.
            val autostart = preferences.autostartEnabledFlow().first()
            AutostartManager.migrateIfNeeded(autostart)
        }
    }
}
