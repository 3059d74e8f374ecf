/*
 * Runs the service's expiry check, then waits 30 minutes, for as long as the scope stays active.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Periodic expiry check every 30 minutes. */
internal class PeriodicRefreshLoop(private val service: AutoUpdateService) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // An exception thrown here is not caught, so it ends the loop.
            service.checkExpiry()
            delay(30 * 60 * 1000L)
        }
    }
}
