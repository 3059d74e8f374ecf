package llc.itdev.incy.latency

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.ConcurrentRunner
import llc.itdev.incy.util.NetworkProbe

class ConfigPingTask(
    private val viewModel: ConfigViewModel,
    private val configs: List<VLESSConfig>
) {
    suspend fun run(): Map<String, Int> {
        val timeoutMs  = viewModel.preferences.timeoutSecondsFlow.first()*1000
        val tag        = viewModel.preferences.tagFlow.first()
        val testUrl    = viewModel.preferences.testUrlFlow.first()
        val results    = mutableMapOf<String, Int>()

        // Only never-pinged configs on a local host are split off; they get -1 at once instead of
        // a probe, and a pinged local config is probed like any other.
        val (localConfigs, remoteConfigs) = configs.partition { config ->
            config.ping == null && NetworkProbe.isLocalHost(config.address)
        }

        if (localConfigs.isNotEmpty()) {
            viewModel.configRepository.updateDelays(localConfigs.map { it.id to -1 })
        }
        localConfigs.forEach { results[it.id] = -1 }

        // Every remote id is marked invalid before probing starts, so results reported during the
        // run land on a full set.
        viewModel.pingLock.withLock {
            viewModel.invalidKeysFlow.value = remoteConfigs.map { it.id }.toSet()
        }

        // For these tags host resolution is skipped and parallelism drops from 10 to 4.
        val hostToIp = if (tag in listOf("proxy_get", "proxy_head", "incy"))
            emptyMap() else NetworkProbe.resolveHosts(remoteConfigs.map { it.address })
        val pingParallelism = if (tag in listOf("proxy_get", "proxy_head", "incy")) 4 else 10

        // On failure or cancellation the same cleanup runs under NonCancellable and busyState is
        // cleared before rethrowing, so the run never leaves the ping state half done.
        try {
            ConcurrentRunner.runConcurrently(
                items       = remoteConfigs,
                parallelism = pingParallelism,
                action      = pingAction(viewModel, tag, timeoutMs, testUrl, hostToIp),
                onResult    = collectAction(results, viewModel)
            )
        } catch (e: Throwable) {
            withContext(NonCancellable) { finishPing(viewModel, remoteConfigs) }
            viewModel.busyState.value = false
            throw e
        }
        withContext(NonCancellable) { finishPing(viewModel, remoteConfigs) }
        viewModel.busyState.value = false
        return results
    }
}
