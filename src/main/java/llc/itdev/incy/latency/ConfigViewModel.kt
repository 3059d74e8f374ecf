package llc.itdev.incy.latency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.PingPreparer

/** Server-list state: the latency test of the listed servers. */
class ConfigViewModel(
    val preferences: PreferencesManager,
    val configRepository: ConfigRepository,
    val pingPreparer: PingPreparer,
) {
    /**
     * SupervisorJob keeps one failed task from cancelling later ones.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Guards [invalidKeysFlow] while a test reports results. */
    val pingLock = Mutex()

    /** Ids of the servers whose latency is being measured. */
    val invalidKeysFlow = MutableStateFlow<Set<String>>(emptySet())

    /** True while a latency test runs. */
    val busyState = MutableStateFlow(false)

    /** Tests [configs]; ignored while a test runs. */
    fun pingAll(configs: List<VLESSConfig>): Job? {
        // The flag is set before the launch, so a call made before the task starts still returns
        // null.
        if (busyState.value) return null
        busyState.value = true
        return scope.launch { ConfigPingTask(this@ConfigViewModel, configs).run() }
    }
}
