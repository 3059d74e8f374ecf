package llc.itdev.incy.service

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.platform.OsDetector

/**
 * Reads and deletes subscriptions through SubscriptionRepository but inserts new ones through
 * SubscriptionLocalSource. ConfigRepository handles configs, RoutingProfileRepository handles
 * routing profiles and the active profile, and PreferencesManager handles favorites and every
 * setting.
 */
class BackupService(
    private val profileRepository: SubscriptionRepository,
    private val configSource: ConfigRepository,
    private val configStore: RoutingProfileRepository,
    private val localDataSource: SubscriptionLocalSource,
    private val preferences: PreferencesManager
) {

    /**
     * One Json instance is shared by every call so that reading and writing use the same rules.
     * ignoreUnknownKeys lets imports accept fields this class does not model.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            // Properties equal to their declared defaults are not written, so a restore depends on
            // BackupPayload declaring the same defaults when it reads them back.
            encodeDefaults = false
            // Output is multi-line; createDeepLink re-parses it and calls toString to get the
            // compact form it measures and sends.
            prettyPrint = true
            // Null properties are left out on write and missing nullable ones read as null; for
            // example, a null platformExtras does not appear in the file at all.
            explicitNulls = false
            // A null or unknown value for a non-nullable property that has a default is replaced
            // by that default, so the import does not fail on it.
            coerceInputValues = true
        }

    /**
     * Payload format number written into BackupPayload.version. It is separate from the envelope's
     * incyBackup field, which parseWrapper requires to be 1, and importBackup does not check it.
     */
    private val version = 2

    /**
     * Backup links handed over by the deep-link dispatcher (postMessage). With replay = 1, a
     * collector that subscribes later (the Settings backup section) still gets the last message.
     * A delivered message is cleared, so a handled link is not offered again.
     */
    private val _messages: MutableSharedFlow<String> = MutableSharedFlow<String>(replay = 1)
    /**
     * onEach runs before each delivered element reaches its collector. Clearing the replay cache
     * there means a collector that subscribes after delivery does not receive the same link again.
     */
    val messages: Flow<String> = _messages.onEach { _messages.resetReplayCache() }

    companion object {
        /**
         * createdAt timestamp in UTC with a literal Z suffix and whole-second precision.
         */
        private val backupDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * parseDeepLink matches this prefix without regard to case.
         */
        private const val DEEP_LINK_PREFIX = "incy://backup/"
        /**
         * Limit in bytes on the compact plaintext JSON. It is checked before encryption, gzip and
         * Base64, so the final link length differs from the measured size.
         */
        private const val MAX_DEEP_LINK_BYTES = 2048
        /**
         * Has no time zone set, so file names use the JVM default zone, unlike backupDateFormat.
         */
        private val fileDateFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

        /**
         * Gives names of the form incy-backup-yyyyMMdd-HHmmss.json. JvmStatic exposes it to Java
         * as a static method on BackupService.
         */
        @JvmStatic
        fun backupFileName(): String = "incy-backup-" + fileDateFormat.format(Date()) + ".json"
    }

    // Preference keys the service handles
    private val knownKeys = setOf(
        "ping_protocol", "ping_protocol_user_override", "ping_test_url", "ping_timeout",
        "auto_connect", "kill_switch", "preferred_ip_type", "connection_idle_timeout",
        "enable_sniffing", "use_fragmentation", "use_mux", "auto_update_enabled",
        "auto_update_interval", "log_level",
        "tunnel_mode", "allow_lan_connections", "allow_lan_hotspot",
        "allow_lan_via_proxy", "show_speed_in_notification", "remote_dns",
        "domestic_dns", "enable_fake_dns", "tcp_max_connections", "udp_max_connections",
        "fragment_packets", "fragment_length", "fragment_interval", "use_noises",
        "noise_type", "noise_packet", "noise_delay", "server_sort_order",
        "routing_profiles_enabled", "excluded_routes", "socks5_auth_enabled",
        "socks5_block_udp", "per_app_proxy_enabled", "per_app_proxy_mode",
        "mux_concurrency", "mux_xudp_concurrency", "mux_xudp_proxy_udp443",
        "vpn_dns", "disconnect_on_sleep", "auto_reconnect_on_unlock", "global_proxy",
        "bypass_private_ips", "notify_on_update", "update_on_launch",
        "ping_on_launch", "ping_on_update", "send_hwid",
        "custom_user_agent", "ping_display_format", "connection_button_style",
        "pin_connection_controls", "show_memory_monitor", "show_proxy_only_button",
        "notify_subscription_expiry", "subscription_expiry_notify_days"
    )

    /**
     * Each flow is read once with first(), so the backup is a snapshot taken at call time. Only
     * configs with a null subscriptionId are exported, as manualConfigs.
     */
    suspend fun createBackupJson(): String {
        val subscriptions = profileRepository.subscriptions().first()
        val allConfigs = configSource.allConfigs.first()
        val nonSubscriptionConfigs = allConfigs.filter { it.subscriptionId == null }
        // Built-in profiles are never imported (importPayload skips them), so they are not written.
        val routingProfiles = configStore.profiles.first().filter { !it.isBuiltIn }
        // A failure while reading the active name, or an empty name, gives null. With
        // explicitNulls off, selectedProfileId is then absent from the JSON.
        val activeProfileName =
            runCatching { configStore.activeName.first() }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
        // The favorites set becomes a list in the payload; importPayload turns it back into a set,
        // so duplicates cannot survive a round trip.
        val favorites = preferences.observeFavorites().first()

        val settings = mutableMapOf<String, JsonElement>()
        // Keys whose preference is null, an empty string or an unsupported type are absent from
        // settings, because putJsonValue skips them.
        sendSettings(settings)

        // Desktop-only preferences travel in their own map, so a missing or failing entry does not
        // affect the settings map.
        val platformExtras = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()

        // Each desktop setting is read on its own; one that fails is left out.
        runCatching { platformExtras["ui_scale"] = kotlinx.serialization.json.JsonPrimitive(preferences.uiScale().first()) }
        runCatching { platformExtras["minimize_to_tray"] = kotlinx.serialization.json.JsonPrimitive(preferences.minimizeToTray().first()) }
        runCatching { platformExtras["start_minimized"] = kotlinx.serialization.json.JsonPrimitive(preferences.startMinimized().first()) }
        runCatching { platformExtras["autostart"] = kotlinx.serialization.json.JsonPrimitive(preferences.autostart().first()) }
        runCatching { platformExtras["disable_font_smoothing"] = kotlinx.serialization.json.JsonPrimitive(preferences.disableFontSmoothing().first()) }
        // The app list and the match modes share one runCatching. If reading the modes fails, the
        // app list already stored stays; if reading the apps fails, neither entry is written.
        runCatching {
            val perAppApps = preferences.perAppProxyApps().first()
            // Encoding with an explicit ListSerializer and parsing the result back gives a
            // JsonElement, here a JSON array of strings, that the map can hold.
            platformExtras["per_app_proxy_apps"] = json.parseToJsonElement(
                json.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(String.serializer()),
                    perAppApps,
                ),
            )
            val perAppMatchModes = preferences.perAppProxyMatchModes().first()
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

        // Checks run in order and the first true one wins; "desktop" is used when none of the
        // three OS flags is set.
        val platformFamily =
            when {
                OsDetector.isWindows -> "windows"
                OsDetector.isLinux -> "linux"
                OsDetector.isMac -> "macos"
                else -> "desktop"
            }

        // An empty platformExtras map is replaced by null so that the key is dropped from the
        // output instead of written as an empty object.
        val payload =
            BackupPayload(
                version = version,
                platform = platformFamily,
                appVersion = "3.9.5",
                createdAt = backupDateFormat.format(Date()),
                subscriptions = subscriptions,
                manualConfigs = nonSubscriptionConfigs,
                routingProfiles = routingProfiles,
                selectedProfileId = activeProfileName,
                favorites = favorites.toList(),
                settings = settings,
                platformExtras = if (platformExtras.isEmpty()) null else platformExtras,
            )
        // The result is the pretty-printed plaintext JSON; encryption happens in the callers.
        return json.encodeToString(payload)
    }

    /**
     * A null or empty password produces a key-mode envelope that needs no password to restore.
     */
    suspend fun encrypt(password: String?): String =
        encryptToJson(createBackupJson().toByteArray(Charsets.UTF_8), password)

    /**
     * Any exception from collecting data, encrypting or writing becomes a failed Result. Missing
     * parent directories are created, and an existing file is overwritten.
     */
    suspend fun writeBackupFile(file: File, password: String?): Result<File> = runCatching {
        val payload = encrypt(password)
        file.parentFile?.mkdirs()
        file.writeText(payload)
        file
    }

    /**
     * Returns the link, or null when the payload is too large, paired with the compact plaintext
     * size in bytes so the caller can report it.
     */
    suspend fun createDeepLink(password: String?): Pair<String?, Int> {
        // The link carries the compact form of the backup JSON.
        val payload = json.parseToJsonElement(createBackupJson()).toString().toByteArray(Charsets.UTF_8)
        // For example, a 3000-byte payload returns (null, 3000) without encrypting anything.
        if (payload.size > MAX_DEEP_LINK_BYTES) return null to payload.size
        // The envelope JSON produced by encryptToJson is pretty-printed and already holds Base64
        // fields; gzip then shrinks it.
        val encrypted = encryptToJson(payload, password).toByteArray(Charsets.UTF_8)
        val packed = gzip(encrypted)
        // The URL-safe alphabet without padding avoids '+', '/' and '=' in the link path.
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(packed)
        // The second value is the plaintext size, not the length of the link.
        return "$DEEP_LINK_PREFIX$data" to payload.size
    }

    /**
     * Returns the decoded envelope JSON text, not decrypted data, for the caller to pass to
     * importBackup. Returns null when the prefix is missing, nothing follows it, or decoding
     * fails.
     */
    fun parseDeepLink(link: String): String? {
        val trimmed = link.trim()
        // The prefix has a fixed length in either case, so the substring below cuts at the right
        // place even for an upper-case link.
        if (!trimmed.startsWith(DEEP_LINK_PREFIX, ignoreCase = true)) return null
        val data = trimmed.substring(DEEP_LINK_PREFIX.length)
            .substringBefore('?')
            .substringBefore('#')
            .trim('/')
        if (data.isEmpty()) return null
        return try {
            // Converts the URL-safe alphabet to the standard one and pads to a multiple of 4. A
            // 10-character value gets (4 - 2) % 4 = 2 '=' signs, and a 12-character value gets (4
            // - 0) % 4 = 0.
            val padded = data
                .replace('-', '+')
                .replace('_', '/')
                .let { value -> value + "=".repeat((4 - value.length % 4) % 4) }
            // Fall back to the standard alphabet with restored padding if URL-safe decoding fails
            val bytes = runCatching { Base64.getUrlDecoder().decode(data) }
                .getOrElse { Base64.getDecoder().decode(padded) }
            // A corrupt or non-gzip input throws here and ends in the catch below.
            gunzip(bytes).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            // Every decoding failure is logged to stderr and reported to the caller only as null.
            System.err.println("[BackupService] Failed to parse deep link: ${e.message}")
            null
        }
    }

    /**
     * Text that parseWrapper accepts is handled as an envelope: password check, decryption, then
     * decoding. Any other non-empty text is tried directly as BackupPayload JSON. Every failure
     * maps to a RestoreResult value rather than an exception.
     */
    fun importBackup(input: String, password: String? = null): RestoreResult {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return RestoreResult.Invalid
        val wrapper = parseWrapper(trimmed)
        return if (wrapper != null) {
            // Returns NeedsPassword before any decryption so the caller can prompt; an empty
            // password counts as missing.
            if (wrapper.mode == "password" && password.isNullOrEmpty()) {
                return RestoreResult.NeedsPassword
            }
            // BackupException is raised only in password mode, for a null password or a failed GCM
            // tag, and becomes WrongPassword. A key-mode tag failure or a missing salt falls to
            // the generic branch and becomes Invalid.
            val decrypted = try {
                decryptWrapper(wrapper, password)
            } catch (_: BackupException) {
                return RestoreResult.WrongPassword
            } catch (e: Exception) {
                System.err.println("[BackupService] Failed to decrypt wrapper: ${e.message}")
                return RestoreResult.Invalid
            }
            try {
                // Decrypted text that is not a valid BackupPayload is reported as Invalid rather
                // than WrongPassword.
                RestoreResult.Payload(json.decodeFromString<BackupPayload>(decrypted))
            } catch (e: Exception) {
                System.err.println("[BackupService] Failed to parse decrypted payload: ${e.message}")
                RestoreResult.Invalid
            }
        } else {
            try {
                // This branch also receives envelopes that parseWrapper rejects, such as one with
                // incyBackup other than 1.
                RestoreResult.Payload(json.decodeFromString<BackupPayload>(trimmed))
            } catch (_: Exception) {
                RestoreResult.Invalid
            }
        }
    }

    /**
     * With replay = 1, the newest message replaces the previous one in the replay cache until a
     * collector receives it.
     */
    suspend fun postMessage(message: String) {
        _messages.emit(message)
    }

    /**
     * Runs in a fixed order: optional REPLACE deletions, subscriptions, manual configs, routing
     * profiles, the active selection, favorites, settings, then platform extras. Deletions ignore
     * per-item failures, but an exception in a later step aborts all remaining steps.
     */
    suspend fun importPayload(payload: BackupPayload, settings: BackupSettings) {
        if (settings == BackupSettings.REPLACE) {
            // Under REPLACE, every subscription from observeAll is deleted, along with configs
            // without a subscription and non-built-in profiles.
            profileRepository.observeAll().first().forEach { runCatching { profileRepository.delete(it.id) } }
            configSource.allConfigs.first().filter { it.subscriptionId == null }
                .forEach { runCatching { configSource.deleteConfig(it.id) } }
            // Favorites are cleared here, and they are overwritten again below from the payload in
            // any mode other than MERGE.
            preferences.setFavorites(emptySet())
            configStore.profiles.first().filter { !it.isBuiltIn }
                .forEach { runCatching { configStore.deleteProfile(it.id) } }
        }
        // Subscriptions whose id already exists are updated in place; the others are inserted.
        val existingSubIds = profileRepository.observeAll().first().map { it.id }.toSet()
        payload.subscriptions.forEach {
            if (it.id in existingSubIds) {
                // Existing ids go through update, and new ones are inserted through the local
                // source.
                profileRepository.update(it)
            } else {
                localDataSource.insert(it)
            }
        }
        // Manual configs: update existing ids, save new ones.
        val existingConfigIds = configSource.allConfigs.first().map { it.id }.toSet()
        payload.manualConfigs.forEach {
            // Upsert by id, matching the subscription logic above.
            if (it.id in existingConfigIds) configSource.updateConfig(it) else configSource.saveConfig(it)
        }
        // Built-in profiles in the payload are ignored, mirroring createBackupJson, which does not
        // export them.
        payload.routingProfiles.filter { !it.isBuiltIn }.forEach { configStore.saveProfile(it) }
        // Restore the active-profile selection only if that profile exists locally.
        payload.selectedProfileId?.let { id ->
            if (configStore.profiles.first().any { it.id == id }) configStore.setActiveName(id)
        }

        // For example, local {a, b} and backup {b, c} give {a, b, c} under MERGE, and {b, c} for
        // any other mode.
        val favorites = if (settings == BackupSettings.MERGE) {
            preferences.observeFavorites().first() + payload.favorites.toSet()
        } else payload.favorites.toSet()
        preferences.setFavorites(favorites)

        // Settings are applied after all data, so a failure in the data steps leaves preferences
        // untouched.
        applySettings(payload.settings)

        // Restore platform preferences when the payload carries them.
        val extras = payload.platformExtras ?: return
        (extras["ui_scale"] as? JsonPrimitive)?.intOrNull?.let { preferences.setUiScale(it) }
        (extras["minimize_to_tray"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setMinimizeToTray(it) }
        (extras["start_minimized"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setStartMinimized(it) }
        (extras["autostart"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setAutostart(it) }
        (extras["disable_font_smoothing"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setDisableFontSmoothing(it) }
        // If the app list cannot be decoded, the inline return ends importPayload, and neither
        // apps nor modes are written.
        extras["per_app_proxy_apps"]?.let { appsJson ->
            val apps = runCatching { json.decodeFromString<List<String>>(appsJson.toString()) }.getOrNull() ?: return
            // Match modes that are missing or cannot be decoded become an empty map, so the app
            // list is still restored.
            val modes = extras["per_app_proxy_match_modes"]?.let {
                runCatching { json.decodeFromString<Map<String, String>>(it.toString()) }.getOrDefault(emptyMap())
            } ?: emptyMap()
            // Apps and modes are written together in one call.
            preferences.setPerAppProxy(apps, modes)
        }
    }

    // Reads the current value of each preference and puts it into the map under its key.
    private suspend fun sendSettings(jsonItems: MutableMap<String, JsonElement>) {
        // Each call passes the flow's current value as Any? to putJsonValue, which decides by
        // runtime type whether the key is written.
        putJsonValue(jsonItems, "ping_protocol", preferences.pingProtocol.first())
        putJsonValue(jsonItems, "ping_protocol_user_override", preferences.pingProtocolUserOverride.first())
        putJsonValue(jsonItems, "ping_test_url", preferences.pingTestUrl.first())
        putJsonValue(jsonItems, "ping_timeout", preferences.pingTimeout.first())
        putJsonValue(jsonItems, "auto_connect", preferences.autoConnect.first())
        putJsonValue(jsonItems, "kill_switch", preferences.killSwitch.first())

        putJsonValue(jsonItems, "preferred_ip_type", preferences.preferredIpType.first())

        putJsonValue(jsonItems, "connection_idle_timeout", preferences.connectionIdleTimeout.first())
        putJsonValue(jsonItems, "enable_sniffing", preferences.enableSniffing.first())

        // Xray core
        putJsonValue(jsonItems, "use_fragmentation", preferences.useFragmentation.first())
        putJsonValue(jsonItems, "use_mux", preferences.useMux.first())

        // Performance
        putJsonValue(jsonItems, "auto_update_enabled", preferences.autoUpdateEnabled.first())
        putJsonValue(jsonItems, "auto_update_interval", preferences.autoUpdateInterval.first())
        putJsonValue(jsonItems, "log_level", preferences.logLevel.first())
        putJsonValue(jsonItems, "tunnel_mode", preferences.tunnelMode.first())

        // LAN access
        putJsonValue(jsonItems, "allow_lan_connections", preferences.allowLanConnections.first())
        putJsonValue(jsonItems, "allow_lan_hotspot", preferences.allowLanHotspot.first())
        putJsonValue(jsonItems, "allow_lan_via_proxy", preferences.allowLanViaProxy.first())

        // DNS & resolver
        putJsonValue(jsonItems, "remote_dns", preferences.remoteDns.first())
        putJsonValue(jsonItems, "domestic_dns", preferences.domesticDns.first())
        putJsonValue(jsonItems, "enable_fake_dns", preferences.enableFakeDns.first())

        // TCP/UDP connection caps
        putJsonValue(jsonItems, "tcp_max_connections", preferences.tcpMaxConnections.first())
        putJsonValue(jsonItems, "udp_max_connections", preferences.udpMaxConnections.first())

        // Fragment / Noise tuning
        putJsonValue(jsonItems, "fragment_packets", preferences.fragmentPackets.first())
        putJsonValue(jsonItems, "fragment_length", preferences.fragmentLength.first())
        putJsonValue(jsonItems, "fragment_interval", preferences.fragmentInterval.first())
        putJsonValue(jsonItems, "use_noises", preferences.useNoises.first())
        putJsonValue(jsonItems, "noise_type", preferences.noiseType.first())
        putJsonValue(jsonItems, "noise_packet", preferences.noisePacket.first())
        putJsonValue(jsonItems, "noise_delay", preferences.noiseDelay.first())

        // Server sort order
        putJsonValue(jsonItems, "server_sort_order", preferences.serverSortOrder.first())

        // Routing
        putJsonValue(jsonItems, "routing_profiles_enabled", preferences.routingProfilesEnabled.first())
        putJsonValue(jsonItems, "excluded_routes", preferences.excludedRoutes.first())
        putJsonValue(jsonItems, "socks5_auth_enabled", preferences.socks5AuthEnabled.first())
        putJsonValue(jsonItems, "socks5_block_udp", preferences.socks5BlockUdp.first())

        // Per-app & system
        putJsonValue(jsonItems, "per_app_proxy_enabled", preferences.perAppProxyEnabled.first())
        putJsonValue(jsonItems, "per_app_proxy_mode", preferences.perAppProxyMode.first())
        putJsonValue(jsonItems, "vpn_dns", preferences.vpnDns.first())
        putJsonValue(jsonItems, "disconnect_on_sleep", preferences.disconnectOnSleep.first())
        putJsonValue(jsonItems, "auto_reconnect_on_unlock", preferences.autoReconnectOnUnlock.first())
        putJsonValue(jsonItems, "global_proxy", preferences.globalProxy.first())
        putJsonValue(jsonItems, "bypass_private_ips", preferences.bypassPrivateIps.first())
        putJsonValue(jsonItems, "notify_on_update", preferences.notifyOnUpdate.first())

        // Subscription updates & startup
        putJsonValue(jsonItems, "update_on_launch", preferences.updateOnLaunch.first())
        putJsonValue(jsonItems, "ping_on_launch", preferences.pingOnLaunch.first())
        putJsonValue(jsonItems, "ping_on_update", preferences.pingOnUpdate.first())
        putJsonValue(jsonItems, "send_hwid", preferences.sendHwid.first())
        putJsonValue(jsonItems, "custom_user_agent", preferences.customUserAgent.first())

        // UI
        putJsonValue(jsonItems, "ping_display_format", preferences.pingDisplayFormat.first())
        putJsonValue(jsonItems, "pin_connection_controls", preferences.pinConnectionControls.first())
        putJsonValue(jsonItems, "connection_button_style", preferences.connectionButtonStyle.first())
        putJsonValue(jsonItems, "show_memory_monitor", preferences.showMemoryMonitor.first())
        putJsonValue(jsonItems, "show_proxy_only_button", preferences.showProxyOnlyButton.first())

        // Expiry & MUX tuning
        putJsonValue(jsonItems, "notify_subscription_expiry", preferences.notifySubscriptionExpiry.first())
        putJsonValue(jsonItems, "subscription_expiry_notify_days", preferences.subscriptionExpiryNotifyDays.first())
        putJsonValue(jsonItems, "mux_concurrency", preferences.muxConcurrency.first())
        putJsonValue(jsonItems, "mux_xudp_concurrency", preferences.muxXudpConcurrency.first())
        putJsonValue(jsonItems, "mux_xudp_proxy_udp443", preferences.muxXudpProxyUdp443.first())
    }

    /**
     * Applies [settings] from a backup, writing every known key to [preferences].
     * A key whose value cannot be applied is reported on stderr and skipped.
     */
    @Suppress("CyclomaticComplexMethod")
    private suspend fun applySettings(settings: Map<String, JsonElement>) {
        // Iterates the backup's map, so keys absent from the payload keep their local values.
        for ((key, element) in settings) {
            // Keys outside knownKeys are ignored, so extra entries in a foreign or newer backup
            // have no effect.
            if (key !in knownKeys) continue
            // Arrays and objects are skipped. A JSON null is a JsonPrimitive whose booleanOrNull,
            // intOrNull and contentOrNull are all null, so it changes nothing.
            val p = (element as? JsonPrimitive) ?: continue
            // Each key has its own try, so one failing setter does not stop the remaining keys.
            try {
                // The typed accessors read the primitive's content, so "ping_timeout": "5" still
                // sets 5, while "abc" gives null and skips the setter. A known key without a
                // branch does nothing.
                when (key) {
                    "notify_on_update"              -> p.booleanOrNull?.let          { preferences.setNotifyOnUpdate(it) }
                    "update_on_launch"              -> p.booleanOrNull?.let          { preferences.setUpdateOnLaunch(it) }
                    "auto_update_enabled"           -> p.booleanOrNull?.let          { preferences.setAutoUpdateEnabled(it) }
                    "ping_on_launch"                -> p.booleanOrNull?.let          { preferences.setPingOnLaunch(it) }
                    "ping_on_update"                -> p.booleanOrNull?.let          { preferences.setPingOnUpdate(it) }
                    "ping_timeout"                  -> p.intOrNull?.let              { preferences.setPingTimeout(it) }
                    "ping_protocol"                 -> p.contentOrNull?.let          { preferences.setPingProtocol(it) }
                    "ping_protocol_user_override"   -> p.booleanOrNull?.let          { if (it) preferences.setPingProtocolUserOverride(preferences.pingProtocolUserOverrideFlow.first()) else preferences.clearPingProtocolUserOverride() }
                    "ping_test_url"                 -> p.contentOrNull?.let          { preferences.setPingTestUrl(it) }
                    "ping_display_format"           -> p.contentOrNull?.let          { preferences.setPingDisplayFormat(it) }
                    "auto_connect"                  -> p.booleanOrNull?.let          { preferences.setAutoConnect(it) }
                    "bypass_private_ips"            -> p.booleanOrNull?.let          { preferences.setBypassPrivateIps(it) }
                    "allow_lan_connections"         -> p.booleanOrNull?.let          { preferences.setAllowLanConnections(it) }
                    "allow_lan_via_proxy"           -> p.booleanOrNull?.let          { preferences.setAllowLanViaProxy(it) }
                    "kill_switch"                   -> p.booleanOrNull?.let          { preferences.setKillSwitch(it) }
                    "global_proxy"                  -> p.booleanOrNull?.let          { preferences.setGlobalProxy(it) }
                    "enable_sniffing"               -> p.booleanOrNull?.let          { preferences.setEnableSniffing(it) }
                    "domestic_dns"                  -> p.contentOrNull?.let          { preferences.setDomesticDns(it) }
                    "remote_dns"                    -> p.contentOrNull?.let          { preferences.setRemoteDns(it) }
                    "vpn_dns"                       -> p.contentOrNull?.let          { preferences.setVpnDns(it) }
                    "enable_fake_dns"               -> p.booleanOrNull?.let          { preferences.setEnableFakeDns(it) }
                    "use_mux"                       -> p.booleanOrNull?.let          { preferences.setUseMux(it) }
                    "mux_xudp_proxy_udp443"         -> p.contentOrNull?.let          { preferences.setMuxXudpProxyUdp443(it) }
                    "mux_xudp_concurrency"          -> p.intOrNull?.let              { preferences.setMuxXudpConcurrency(it) }
                    "custom_user_agent"             -> p.contentOrNull?.let          { preferences.setCustomUserAgent(it) }
                    "send_hwid"                     -> p.booleanOrNull?.let          { preferences.setSendHwid(it) }
                    "subscription_expiry_notify_days" -> p.intOrNull?.let            { preferences.setSubscriptionExpiryNotifyDays(it) }
                    "notify_subscription_expiry"    -> p.booleanOrNull?.let          { preferences.setNotifySubscriptionExpiry(it) }
                    "log_level"                     -> p.contentOrNull?.let          { preferences.setLogLevel(it) }
                    "excluded_routes"               -> p.contentOrNull?.let          { preferences.setExcludedRoutes(it) }
                    "tunnel_mode"                   -> p.contentOrNull?.let          { preferences.setTunnelMode(it) }
                    "auto_reconnect_on_unlock"      -> p.booleanOrNull?.let          { preferences.setAutoReconnectOnUnlock(it) }
                    "disconnect_on_sleep"           -> p.booleanOrNull?.let          { preferences.setDisconnectOnSleep(it) }
                    "show_proxy_only_button"        -> p.booleanOrNull?.let          { preferences.setShowProxyOnlyButton(it) }
                    "per_app_proxy_enabled"         -> p.booleanOrNull?.let          { preferences.setPerAppProxyEnabled(it) }
                    "per_app_proxy_mode"            -> p.contentOrNull?.let          { preferences.setPerAppProxyMode(it) }
                    "allow_lan_hotspot"             -> p.booleanOrNull?.let          { preferences.setAllowLanHotspot(it) }
                    "connection_button_style"       -> p.contentOrNull?.let          { preferences.setConnectionButtonStyle(it) }
                    "auto_update_interval"          -> p.intOrNull?.let              { preferences.setAutoUpdateInterval(it) }
                    "show_memory_monitor"           -> p.booleanOrNull?.let          { preferences.setShowMemoryMonitor(it) }
                    "use_fragmentation"             -> p.booleanOrNull?.let          { preferences.setUseFragmentation(it) }
                    "fragment_packets"              -> p.contentOrNull?.let          { preferences.setFragmentPackets(it) }
                    "fragment_length"               -> p.contentOrNull?.let          { preferences.setFragmentLength(it) }
                    "fragment_interval"             -> p.contentOrNull?.let          { preferences.setFragmentInterval(it) }
                    "use_noises"                    -> p.booleanOrNull?.let          { preferences.setUseNoises(it) }
                    "noise_type"                    -> p.contentOrNull?.let          { preferences.setNoiseType(it) }
                    "noise_packet"                  -> p.contentOrNull?.let          { preferences.setNoisePacket(it) }
                    "noise_delay"                   -> p.contentOrNull?.let          { preferences.setNoiseDelay(it) }
                    "server_sort_order"             -> p.contentOrNull?.let          { preferences.setServerSortOrder(it) }
                    "preferred_ip_type"             -> p.contentOrNull?.let          { preferences.setPreferredIpType(it) }
                    "socks5_auth_enabled"           -> p.booleanOrNull?.let          { preferences.setSocks5AuthEnabled(it) }
                    "socks5_block_udp"              -> p.booleanOrNull?.let          { preferences.setSocks5BlockUdp(it) }
                    "pin_connection_controls"       -> p.booleanOrNull?.let          { preferences.setPinConnectionControls(it) }
                    "mux_concurrency"               -> p.intOrNull?.let              { preferences.setMuxConcurrency(it) }
                    "tcp_max_connections"           -> p.intOrNull?.let              { preferences.setTcpMaxConnections(it) }
                    "udp_max_connections"           -> p.intOrNull?.let              { preferences.setUdpMaxConnections(it) }
                    "connection_idle_timeout"       -> p.intOrNull?.let              { preferences.setConnectionIdleTimeout(it) }
                    "routing_profiles_enabled"      -> p.booleanOrNull?.let          { preferences.setRoutingProfilesEnabled(it) }
                }
            } catch (e: Exception) {
                // Failures appear only on stderr; importPayload still completes normally.
                System.err.println("[BackupService] Failed to apply $key: ${e.message}")
            }
        }
    }

    // Encrypted wrapper. AES key = 32 bytes.
    //  - key mode:      built-in key, no password needed to restore.
    //  - password mode: PBKDF2WithHmacSHA256(pw, salt, 100_000 iters, 256 bits).
    private data class EncryptedWrapper(
        val mode: String,           // "key" or "password"
        val iv: ByteArray,          // 12 bytes
        val salt: ByteArray?,       // null when mode = "key"
        val data: ByteArray,        // AES-GCM ciphertext + 16-byte tag
    ) {
        /**
         * Overridden because a data class would print ByteArray fields by identity;
         * contentToString prints the bytes, and a null salt prints as null.
         */
        override fun toString(): String =
            "Wrapper(mode=$mode, iv=${iv.contentToString()}, salt=${salt.contentToString()}, data=${data.contentToString()})"
    }

    // Thrown when a password-protected backup has no password or a wrong one.
    private class BackupException : Exception()

    // Returns null when the text is not a version-1 wrapper with valid fields.
    private fun parseWrapper(text: String): EncryptedWrapper? {
        /**
         * Text that is not JSON, or JSON that is not an object, yields null, so importBackup
         * treats it as a plain payload.
         */
        val el = (try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        }) ?: return null
        /**
         * intOrNull reads the content, so both 1 and "1" are accepted.
         */
        val version = (el["incyBackup"] as? JsonPrimitive)?.intOrNull ?: return null
        if (version != 1) return null
        val mode = (el["mode"] as? JsonPrimitive)?.contentOrNull ?: return null
        if (mode != "key" && mode != "password") return null
        /**
         * The iv and data fields must be standard Base64 strings. Their lengths are not checked
         * here; the cipher in decryptWrapper applies its own checks.
         */
        val iv = (el["iv"] as? JsonPrimitive)?.contentOrNull
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?: return null
        val data = (el["data"] as? JsonPrimitive)?.contentOrNull
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?: return null
        /**
         * A salt is required only in password mode; in key mode any salt field is ignored.
         */
        val salt = if (mode == "password") {
            val s = (el["salt"] as? JsonPrimitive)?.contentOrNull ?: return null
            runCatching { Base64.getDecoder().decode(s) }.getOrNull() ?: return null
        } else null
        return EncryptedWrapper(mode = mode, iv = iv, salt = salt, data = data)
    }

    // Encrypts with a password-derived key when a non-empty password is given, else with the built-in key.
    private fun encryptToJson(plain: ByteArray, password: String?): String {
        // A fresh random 12-byte IV is made on every call, so encrypting the same backup twice
        // gives different output.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val usePassword = !password.isNullOrEmpty()
        // The salt is random per backup and stored in the envelope, because deriveKey needs the
        // same salt to reproduce the key.
        val saltBytes: ByteArray? = if (usePassword) ByteArray(16).also { SecureRandom().nextBytes(it) } else null
        val keyBytes = if (usePassword) {
            // usePassword guarantees that both password and saltBytes are non-null in this branch.
            deriveKey(password!!, saltBytes!!)
        } else {
            // Key mode decodes the built-in key on every call; decryptWrapper decodes the same
            // string, so both directions use the same key.
            Base64.getDecoder().decode("BACKUP_KEY_BASE64_PLACEHOLDER")
        }

        // doFinal appends the 128-bit authentication tag to the ciphertext, which is why data
        // holds ciphertext plus tag.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(plain)

        // linkedMapOf keeps insertion order, so the fields appear as incyBackup, mode, salt
        // (password mode only), iv, data.
        val fields = linkedMapOf<String, JsonElement>(
            "incyBackup" to JsonPrimitive(1),
            "mode" to JsonPrimitive(if (usePassword) "password" else "key"),
        )
        if (saltBytes != null) fields["salt"] = JsonPrimitive(Base64.getEncoder().encodeToString(saltBytes))
        fields["iv"] = JsonPrimitive(Base64.getEncoder().encodeToString(iv))
        fields["data"] = JsonPrimitive(Base64.getEncoder().encodeToString(ciphertext))
        // The envelope is pretty-printed with the shared json instance; parseWrapper accepts it
        // regardless of whitespace.
        return json.encodeToString(JsonObject.serializer(), JsonObject(fields))
    }

    /**
     * Only importBackup calls this. It has already rejected a null or empty password for password
     * mode, so the null check below is a second guard.
     */
    private fun decryptWrapper(wrapper: EncryptedWrapper, password: String?): String {
        val keyBytes = if (wrapper.mode == "password") {
            if (password == null) throw BackupException()
            // A missing salt raises IllegalStateException, which importBackup maps to Invalid
            // rather than WrongPassword.
            deriveKey(password, wrapper.salt ?: error("Missing salt"))
        } else {
            Base64.getDecoder().decode("BACKUP_KEY_BASE64_PLACEHOLDER")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, wrapper.iv))
        val plain = try {
            cipher.doFinal(wrapper.data)
        } catch (e: AEADBadTagException) {
            // Only password mode turns a tag failure into BackupException. In key mode the tag
            // error propagates, and importBackup reports the backup as Invalid.
            if (wrapper.mode == "password") throw BackupException() else throw e
        }
        // The plaintext is the UTF-8 backup JSON that createBackupJson produced.
        return String(plain, Charsets.UTF_8)
    }

    /**
     * PBKDF2 with HMAC-SHA256, 100,000 iterations and a 256-bit output gives the 32-byte AES key.
     * The same password and salt always give the same key.
     */
    private fun deriveKey(password: String, salt: ByteArray): ByteArray {
        val chars = password.toCharArray()
        val spec = PBEKeySpec(chars, salt, 100_000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    private fun gzip(input: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the GZIP stream, which writes the gzip trailer; reading out before closing
        // would give truncated data that gunzip rejects.
        GZIPOutputStream(out).use { it.write(input) }
        return out.toByteArray()
    }

    /**
     * Reads the whole stream into memory; corrupt input throws, and parseDeepLink catches it.
     */
    private fun gunzip(input: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(input)).use { it.readBytes() }

    // Puts supported primitive values into the map; nulls, empty strings and other types are skipped.
    private fun putJsonValue(map: MutableMap<String, JsonElement>, key: String, value: Any?) {
        // Floats are widened to Double. Empty strings are skipped, so an empty preference is not
        // exported and a restore leaves the local value as it is. Types not listed, such as sets,
        // are dropped without notice.
        when (value) {
            null -> Unit
            is Boolean -> map[key] = JsonPrimitive(value)
            is Int -> map[key] = JsonPrimitive(value)
            is Long -> map[key] = JsonPrimitive(value)
            is Double -> map[key] = JsonPrimitive(value)
            is Float -> map[key] = JsonPrimitive(value.toDouble())
            is String -> if (value.isNotEmpty()) map[key] = JsonPrimitive(value)
            else -> Unit
        }
    }
}
