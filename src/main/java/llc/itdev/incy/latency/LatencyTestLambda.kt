package llc.itdev.incy.latency

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.ConcurrentRunner
import llc.itdev.incy.util.NetworkProbe

private class LatencyTestLambda(
    private val host: String,
    private val configs: List<VLESSConfig>,
    private val port: Int,
    private val owner: VpnViewModel,
    private val timeoutMs: Int,
    private val path: String,
) {

    suspend operator fun invoke(): List<Pair<String, Int>> {
        // These modes skip DNS pre-resolution of the config hosts.
        val directModes = listOf("proxy_get", "proxy_head", "incy")
        // Only modes outside directModes resolve config hosts up front; otherwise ip falls back to
        // the raw host string.
        val resolvedDns = if (host !in directModes) {
            val hosts = configs.map { it.c() }
            NetworkProbe.resolveHosts(hosts)
        } else {
            emptyMap()
        }

        try {
            // Here port sets how many configs are probed at once.
            return ConcurrentRunner.runConcurrent(
                items = configs,
                concurrency = port,
                work = { config ->
                    val key = config.a()
                    val ip = resolvedDns[config.c()] ?: config.c()
                    val ping = owner.connectionService.measurePing(
                        config = config, mode = host,
                        timeoutSeconds = timeoutMs, path = path,
                        preResolvedIp = ip,
                    )
                    key to (ping ?: -1)
                },
                onResult = { (key, ping) ->
                    owner.vlessRepository.updateDelay(key, ping)
                    owner.lock.withLock {
                        // Each finished key leaves the in-progress set as soon as its delay is
                        // stored.
                        owner.processingHosts.value = owner.processingHosts.value - key
                    }
                },
            )
        } finally {
            // Clear every tested config from the in-progress set, even when cancelled.
            withContext(NonCancellable) {
                // Removing the whole batch again covers configs never reached before cancellation;
                // re-removing keys already gone changes nothing.
                owner.lock.withLock {
                    owner.processingHosts.value = owner.processingHosts.value - configs.map { it.a() }.toSet()
                }
            }
            // Runs only after the cleanup, so checking never reads false while keys remain.
            owner.checking.value = false
        }
    }
}
