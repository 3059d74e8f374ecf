package llc.itdev.incy.platform

import kotlinx.serialization.json.Json
import java.io.File

/**
 * Undoes the adapter DNS capture of older versions recorded in [file]: adapters still pointing at
 * the captured servers get their own servers back, then the recovery task and the file go.
 */
internal class LegacyDnsRecovery(
    private val file: File,
    private val native: DnsController,
    private val log: (String) -> Unit,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** True when an adapter's DNS was changed. */
    fun restore(): Boolean = native.withRecoveryLock {
        if (!file.exists()) {
            native.disarmRecovery()
            return@withRecoveryLock false
        }
        val snapshot = json.decodeFromString(DnsSnapshot.serializer(), file.readText())
        var changed = false
        snapshot.adapters.forEach { state ->
            // Only an adapter whose DNS still equals what the capture set is put back.
            if (native.read(state.guid, state.family) != state.servers) {
                log("DNS of ${state.guid} (${state.family}) changed since capture; left as is")
                return@forEach
            }
            val index = native.indexOf(state.guid) ?: run {
                log("Adapter ${state.guid} is gone; DNS not restored")
                return@forEach
            }
            native.apply(index, state.family, state.capturedServers.orEmpty())
            changed = true
        }
        native.disarmRecovery()
        file.delete()
        changed
    }
}
