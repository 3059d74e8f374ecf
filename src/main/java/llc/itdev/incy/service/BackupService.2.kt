package llc.itdev.incy.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.OsDetector

class BackupService(
    private val subscriptionRepository: SubscriptionRepository,
    private val configRepository: ConfigRepository,
    private val routingProfileRepository: RoutingProfileRepository,
    private val preferencesManager: PreferencesManager,
) {
    private val json =
        Json {
            ignoreUnknownKeys = true
            // With encodeDefaults off, fields that still hold their default value are not written,
            // so the backup JSON stays small.
            encodeDefaults = false
            prettyPrint = true
            explicitNulls = false
        }

    private val json2 = Json { ignoreUnknownKeys = true }

    private val version = 2

    /**
     * With replay = 1, a collector that subscribes later still gets the last message.
     */
    private val _messages: MutableSharedFlow<String> = MutableSharedFlow<String>(replay = 1)
    val messages: SharedFlow<String> = _messages

    private val knownKeys =
        setOf(
            "version",
            "subscriptionName",
            "subscription",
            "configs",
            "routingProfiles",
            "activeProfileId",
            "profiles",
            "favorites",
            "settings",
            "platformExtras",
            "platform",
            "incyVersion",
            "createdAt",
        )

    companion object {
        // Both formats stay in UTC, so a backup made at 14:05:09 local time in UTC+2 gets the
        // stamp 12:05:09Z. They are SimpleDateFormat instances shared through the companion
        // object, so every instance uses the same two.
        private val backupDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private val backupNameFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private class BackupException : Exception()

    suspend fun createBackupJson(): String {
        val subscriptions = subscriptionRepository.subscriptions().first()
        val allConfigs = configRepository.getAllConfigs().first()
        /**
         * Only configs with no subscriptionId are saved; configs that belong to a subscription are
         * left out of the backup.
         */
        val nonSubscriptionConfigs = allConfigs.filter { it.subscriptionId == null }
        val routingProfiles = routingProfileRepository.getProfiles().first()
        /**
         * A failed read and an empty name both end up as null, so activeProfileId is left out of
         * the output because explicitNulls is false.
         */
        val activeProfileName =
            runCatching { routingProfileRepository.getActiveName().first() }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
        val favorites = preferencesManager.favorites().first()

        val settings = mutableMapOf<String, Any>()
        sendSettings(settings)

        val platformExtras = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()

        // Each desktop setting is read on its own; one that fails is left out.
        runCatching { platformExtras["ui_scale"] = kotlinx.serialization.json.JsonPrimitive(preferencesManager.uiScale().first()) }
        runCatching { platformExtras["minimize_to_tray"] = kotlinx.serialization.json.JsonPrimitive(preferencesManager.minimizeToTray().first()) }
        runCatching { platformExtras["start_minimized"] = kotlinx.serialization.json.JsonPrimitive(preferencesManager.startMinimized().first()) }
        runCatching { platformExtras["autostart"] = kotlinx.serialization.json.JsonPrimitive(preferencesManager.autostart().first()) }
        runCatching { platformExtras["disable_font_smoothing"] = kotlinx.serialization.json.JsonPrimitive(preferencesManager.disableFontSmoothing().first()) }
        /**
         * Both per-app lists share one try: if either read or encode fails, neither key is
         * written, even when the app list was already read.
         */
        runCatching {
            val perAppApps = preferencesManager.perAppProxyApps().first()
            // The list is first encoded to a string and then parsed again, which turns it into a
            // JsonElement that fits the JsonElement map.
            platformExtras["per_app_proxy_apps"] = json.parseToJsonElement(
                json.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(String.serializer()),
                    perAppApps,
                ),
            )
            val perAppMatchModes = preferencesManager.perAppProxyMatchModes().first()
            platformExtras["per_app_proxy_match_modes"] = json.parseToJsonElement(
                json.encodeToString(
                    kotlinx.serialization.builtins.MapSerializer(
                        String.serializer(),
                        String.serializer(),
                    ),
                    perAppMatchModes,
                ),
            )
        }

        /**
         * The checks run in this order and the first match wins. Any other OS is recorded as
         * "desktop".
         */
        val platformFamily =
            when {
                OsDetector.isWindows() -> "windows"
                OsDetector.isLinux() -> "linux"
                OsDetector.isMac() -> "macos"
                else -> "desktop"
            }

        val payload =
            BackupPayload(
                version = version,
                platform = platformFamily,
                incyVersion = "3.9.5",
                createdAt = backupDateFormat.format(Date()),
                subscriptions = subscriptions,
                configs = nonSubscriptionConfigs,
                routingProfiles = routingProfiles,
                activeProfileId = activeProfileName,
                favorites = favorites.toList(),
                settings = settings,
                platformExtras = if (platformExtras.isEmpty()) null else platformExtras,
            )
        return json.encodeToString(payload)
    }

}
