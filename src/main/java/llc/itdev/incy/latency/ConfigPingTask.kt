/*
 * Measures latency for a list of configs and returns a map from config id to latency. Configs
 * without a latency whose address is local get -1 without a probe. The rest go into the view
 * model's pending-id set under pingLock, and each probe result removes its own id. On success or
 * failure, finishPing clears the run's remaining ids and busyState is set to false.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.NetworkProbe

class ConfigPingTask(
    private val viewModel: ConfigViewModel,
    private val configs: List<VLESSConfig>
) {
    suspend fun run(): Map<String, Int> {
        // Seconds become milliseconds, e.g. 5 gives 5000.
        val timeoutMs  = viewModel.preferences.timeoutSecondsFlow().first()*1000
        val tag        = viewModel.preferences.proxyMethodFlow().first()
        val testUrl    = viewModel.preferences.proxyExtraFlow().first()
        val results    = mutableMapOf<String, Int>()

        // A local config that already has a latency is probed like a remote one.
        val (localConfigs, remoteConfigs) = configs.partition { config ->
            config.latency == null && NetworkProbe.isLocalHost(config.address)
        }

        if (localConfigs.isNotEmpty()) {
            viewModel.configRepository.updateDelays(localConfigs.map { it.id to -1 })
        }
        localConfigs.forEach { results[it.id] = -1 }

        viewModel.pingLock.withLock {
            // This replaces the pending set rather than adding to it.
            viewModel.invalidKeysFlow.value = remoteConfigs.map { it.id }.toSet()
        }

        try {
            viewModel.pingPreparer.pingAll(remoteConfigs, tag, timeoutMs, testUrl) { id, latency ->
                collectAction(results, viewModel, id, latency)
            }
        } catch (e: Throwable) {
            // NonCancellable lets the cleanup still run when the failure is a cancellation; the
            // error is then rethrown.
            withContext(NonCancellable) { finishPing(viewModel, remoteConfigs) }
            viewModel.busyState.value = false
            throw e
        }
        withContext(NonCancellable) { finishPing(viewModel, remoteConfigs) }
        viewModel.busyState.value = false
        return results
    }
}

/** Stores one result and takes its id out of the pending set. */
private suspend fun collectAction(results: MutableMap<String, Int>, viewModel: ConfigViewModel, id: String, latency: Int) {
    results[id] = latency
    viewModel.configRepository.updateDelay(id, latency)
    viewModel.pingLock.withLock { viewModel.invalidKeysFlow.value = viewModel.invalidKeysFlow.value - id }
}

/** Takes every id of the run out of the pending set, also those never reached. */
private suspend fun finishPing(viewModel: ConfigViewModel, configs: List<VLESSConfig>) {
    viewModel.pingLock.withLock {
        viewModel.invalidKeysFlow.value = viewModel.invalidKeysFlow.value - configs.map { it.id }.toSet()
    }
}
