/*
 * Repeatedly asks the service's command client to sync subscriptions, waiting five minutes between
 * rounds, until the scope stops being active.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import java.util.concurrent.CancellationException

/** Backend command polling every 5 minutes. */
internal class CommandPollLoop(private val service: AutoUpdateService) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                // A null client skips the sync for this round, but the wait below still runs.
                service.commandClient()?.syncSubscriptions()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                AppLogger.warn("ProviderRefresh", "Command polling deferred: ${e.javaClass.simpleName}")
            }
            delay(300_000L)
        }
    }
}
