package llc.itdev.incy.latency

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.VLESSConfig

internal class LatencyTestLambda(
    private val host: String,
    private val configs: List<VLESSConfig>,
    private val port: Int,
    private val owner: VpnViewModel,
    private val timeoutMs: Int,
    private val path: String,
) {

    suspend operator fun invoke(): List<Pair<String, Int>> {
        try {
            // The shared loop sets the parallelism from the mode, so port is not used for it.
            return owner.connectionService.pingAll(configs, host, timeoutMs, path) { key, ping ->
                owner.vlessRepository.updateDelay(key, ping)
                owner.lock.withLock {
                    // Each finished key leaves the in-progress set as soon as its delay is
                    // stored.
                    owner.processingHosts.value = owner.processingHosts.value - key
                }
            }
        } finally {
            // Clear every tested config from the in-progress set, even when cancelled.
            withContext(NonCancellable) {
                // Removing the whole batch again covers configs never reached before cancellation;
                // re-removing keys already gone changes nothing.
                owner.lock.withLock {
                    owner.processingHosts.value = owner.processingHosts.value - configs.map { it.id }.toSet()
                }
            }
            // Runs only after the cleanup, so checking never reads false while keys remain.
            owner.checking.value = false
        }
    }
}
