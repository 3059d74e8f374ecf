package llc.itdev.incy.service

import android.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig

class DeepLinkHandler {

    val mutableState = MutableStateFlow<ServiceEvent>(ServiceEvent.Info(""))
    val connectionStore = ConfigRepository
    val settings = SettingsRepository

    fun decodeProfileFor(encoded: String): RoutingProfile? {
        return try {
            val base64Url = encoded
                .replace("-", "+")
                .replace("_", "/")
            // Base64 needs a length that is a multiple of four. A 10-character input gets 2 "="
            // and an 8-character input gets none, because the outer % 4 turns 4 into 0.
            val missingPadding = (4 - (base64Url.length % 4)) % 4
            val padded = base64Url + "=".repeat(missingPadding)
            val decoded = Base64.decode(padded, Base64.NO_WRAP or Base64.URL_SAFE)
            val json = String(decoded, Charsets.UTF_8)
            RoutingProfile.fromJson(json)
        } catch (_: Exception) {
            null
        }
    }

    class ImportConfigsTask(
        private val configText: String,
        private val service: DeepLinkHandler
    ) {
        suspend fun run() {
            try {
                // Blank lines are dropped, and each line is trimmed before parsing. A line that
                // fails to parse is skipped without ending the import.
                val lines = configText.lines().filter { it.isNotBlank() }
                val configs = mutableListOf<VLESSConfig>()
                for (line in lines) {
                    ConfigParser.parseConfig(service.settings, line.trim())?.let {
                        configs.add(it)
                    }
                }
                if (configs.isEmpty()) {
                    service.mutableState.value = ServiceEvent.Error("No valid configs found")
                    return
                }
                val added = mutableListOf<VLESSConfig>()
                for (config in configs) {
                    // Only configs for which saveConfig returns false go on to be added and
                    // reported.
                    if (!service.connectionStore.saveConfig(config)) added.add(config)
                }
                if (added.isEmpty()) {
                    service.mutableState.value = ServiceEvent.Info("Server already exists")
                    return
                }
                for (cfg in added) service.connectionStore.addConfig(cfg)
                // The first newly added config is selected only when nothing is selected yet, so
                // an existing selection is kept.
                if (service.connectionStore.getSelectedConfig().first() == null) {
                    service.connectionStore.selectConfig(added.first().id)
                }
                // One added server is reported by name, and several are reported by count.
                service.mutableState.value = if (added.size == 1) {
                    ServiceEvent.Success("Server added: ${added.first().name}")
                } else {
                    ServiceEvent.Success("${added.size} servers added")
                }
            } catch (e: Exception) {
                service.mutableState.value = ServiceEvent.Error("Failed to parse config: ${e.message}")
            }
        }
    }

    class LoadRoutingProfileTask(
        private val service: DeepLinkHandler,
        private val name: String
    ) {
        suspend fun run(): RoutingProfile? {
            return service.decodeProfileFor(name)
        }
    }
}
