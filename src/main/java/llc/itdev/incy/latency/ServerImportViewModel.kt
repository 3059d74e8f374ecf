package llc.itdev.incy.latency

import java.net.URL
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.routing.RoutingRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.service.AppLogger

internal class ServerImportViewModel(
    private val session: SessionCapture,
    private val preferencesManager: PreferencesManager,
    private val routingRepository: RoutingRepository,
    private val addSubscription: suspend (String, String?) -> Unit,
    private val importLinks: suspend (List<String>, Map<String, Boolean>) -> Unit,
    private val importJsonArray: (String) -> Unit,
    private val addServerLink: (String) -> Unit,
    private val addServerLines: (String) -> Unit,
) {
    private val _inputState = MutableStateFlow("")
    val inputState: StateFlow<String> = _inputState.asStateFlow()

    private val _busyState = MutableStateFlow(false)
    val busyState: StateFlow<Boolean> = _busyState.asStateFlow()


    private val resultFlow = MutableStateFlow<Result<String>?>(null)

    private val _nameState = MutableStateFlow<String?>(null)

    fun importText(text: String, overrides: HashMap<String, Boolean>) {
        // The kind is taken from the normalized text before launching, but the WireGuard, Xray
        // JSON and array checks below use the raw text and take precedence over it.
        val kind = ContentKind.from(ContentKind.normalize(text))
        // Set busy before launching and clear it after the try/catch, so an exception from any
        // import path still ends the busy state.
        _busyState.value = true
        session.scope.launch {
            try {
                processInput(text, kind, overrides)
            } catch (e: Exception) {
                resultFlow.value = Result.failure(e)
            }
            _busyState.value = false
        }
    }

    private suspend fun importConfig(text: String) {
        session.withImport {
            val link = session.repository.materializeServerLink(text) ?: throw IllegalArgumentException("Parsing error")
            addServerLink(link)
        }
        resultFlow.value = Result.success("Config imported")
    }

    private suspend fun processInput(text: String, kind: ContentKind, overrides: HashMap<String, Boolean>) {
        val lower = text.lowercase(Locale.ROOT)
        // WireGuard detection ignores case, but the Xray object check is case-sensitive and needs
        // the untrimmed text to begin exactly with "{".
        val isWireGuard = lower.contains("[interface]") && "privatekey" in lower
        val isXrayJson = text.startsWith("{") &&
            "\"inbounds\"" in text && "\"outbounds\"" in text
        // Any text starting with "[" goes to the array importer unless the WireGuard check already
        // matched.
        val isXrayArray = text.startsWith("[")

        when {
            isWireGuard || isXrayJson -> {
                importConfig(text)
            }
            isXrayArray -> {
                importJsonArray(text)
            }
            else -> {
                val rawEntries = splitEntries(text).map { ContentKind.normalize(it) }
                when {
                    // Several entries are imported as one batch with the per-entry overrides; a
                    // single entry falls through to the kind computed above.
                    rawEntries.size > 1 -> {
                        importLinks(rawEntries, overrides)
                    }
                    else -> {
                        val normalized = ContentKind.normalize(text)
                        when (kind) {
                            ContentKind.SUBSCRIPTION -> {
                                addSubscription(normalized, _nameState.value)
                            }
                            ContentKind.ROUTING_PROFILE -> {
                                addServerLink(normalized)
                            }
                            ContentKind.MULTIPLE_CONFIGS -> {
                                addServerLines(normalized)
                            }
                            ContentKind.VLESS_CONFIG, ContentKind.VMESS_CONFIG,
                            ContentKind.TROJAN_CONFIG, ContentKind.SHADOWSOCKS_CONFIG -> {
                                importConfig(normalized)
                            }
                            ContentKind.UNKNOWN -> {
                                resultFlow.value = Result.failure(Exception("Unsupported format"))
                            }
                        }
                    }
                }
            }
        }
    }

    private inner class ProfileInputTask(
        private val input: String,
        private val overwrite: Boolean,
    ) {
        suspend fun run() {
            try {
                val raw = URL(input).readText().trim()
                // incy:// links carry the profile payload after one of the known route prefixes
                val jsonText = if (raw.trim().lowercase().startsWith("incy://")) {
                    val lower = raw.lowercase()
                    // Order matters: "://routing/" is a suffix of "://routing/add/" and
                    // "://routing/onadd/", so the longer prefixes must be tried first or the
                    // payload would keep the "add/" part.
                    listOf("://autorouting/onadd/", "://autorouting/add/", "://routing/onadd/", "://routing/add/", "://onadd/", "://routing/")
                        .firstNotNullOfOrNull { prefix ->
                            lower.indexOf(prefix).takeIf { idx -> idx >= 0 }?.let { idx ->
                                raw.substring(idx + prefix.length).trim()
                            }
                        }
                } else raw
                if (jsonText == null) {
                    resultFlow.value = Result.failure(Exception("Failed to load routing profile"))
                    return
                }
                // The encrypted form is tried first and plain JSON is the fallback; a null from
                // both means neither format matched.
                val loaded = RoutingProfile.parseCrypt(jsonText) ?: RoutingProfile.parseJson(jsonText)

                if (loaded == null) {
                    resultFlow.value = Result.failure(Exception("Invalid routing profile format"))
                    return
                }

                // Routing is switched on before saving, so an imported profile is active
                // immediately.
                preferencesManager.setRoutingEnabled(true)

                val profile = if (overwrite) {
                    loaded.copy(
                        manualRefreshUrl = input,
                        refreshInterval = loaded.updateIntervalSeconds().takeIf { it > 0L } ?: 86400L,
                    )
                } else loaded
                routingRepository.saveProfileIfChanged(profile, updateActive = true)
                if (profile.geoIpUrl().isNotBlank() || profile.geoSiteUrl().isNotBlank()) {
                    // A geo file download failure is only logged, so the profile import still
                    // reports success.
                    try {
                        routingRepository.syncGeoFiles(profile)
                    } catch (e: Exception) {
                        AppLogger.warn(
                            "AddContent",
                            "Geo download failed: ${e.message}",
                        )
                    }
                }
                // The input is cleared only after a successful import; every failure path returns
                // before this line.
                _inputState.value = ""
                resultFlow.value = Result.success("Profile \"${profile.name()}\" imported")
            } catch (e: Exception) {
                // Any failure here, including network, parsing or save errors, is reported as a
                // download error using the exception's localized message.
                resultFlow.value = Result.failure(Exception("Download error: ${e.localizedMessage}"))
            }
        }
    }
}
