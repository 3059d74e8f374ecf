package llc.itdev.incy.service

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource

/**
 * Restores settings from backups. Subscriptions come from localDataSource and settings go to
 * preferences.
 */
class BackupService(
    private val localDataSource: SubscriptionLocalSource,
    private val preferences: PreferencesManager
) {

    /**
     * One Json instance is shared by every call so that reading and writing use the same rules.
     */
    private val json = Json {
        // Indented output only changes how a backup file looks. Reading ignores whitespace.
        prettyPrint       = true
        // A backup from a build with extra fields still decodes. Unknown fields are dropped and do
        // not fail the whole restore.
        ignoreUnknownKeys = true
        // A null or invalid value for a non-nullable field with a default falls back to that
        // default instead of throwing.
        coerceInputValues = true
    }

    companion object {
        /**
         * Locale.US keeps digits and separators ASCII whatever the device locale is.
         * SimpleDateFormat keeps mutable state, so these shared instances must not be used from
         * two threads at once.
         */
        private val backupDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        /**
         * This has no spaces or colons, so it can go into a file name. It yields 13 characters: 8
         * date digits, an underscore and 4 time digits.
         */
        private val backupNameFormat  = SimpleDateFormat("yyyyMMdd_HHmm",   Locale.US)
    }

    /**
     * Applies [settings] from a backup, writing every known key to [preferences].
     * A key whose value cannot be applied is reported on stderr and skipped.
     */
    @Suppress("CyclomaticComplexMethod")
    private suspend fun applySettings(settings: Map<String, JsonElement>) {
        // Keys are applied one at a time in map order. A failure partway through leaves the
        // earlier keys already written, and there is no rollback.
        for ((key, element) in settings) {
            // Only keys in knownKeys are written. Anything else in the backup is ignored, even if
            // a when branch below names it.
            if (key !in knownKeys) continue
            // Objects and arrays are skipped without a message. JsonNull is a JsonPrimitive and
            // gets past this check. Its contentOrNull, booleanOrNull and intOrNull are all null,
            // so nothing is written for it.
            val p = (element as? JsonPrimitive) ?: continue
            // A value of the wrong type never reaches the catch. For example, intOrNull gives null
            // for "30.5" or for a number outside Int range, so the let is skipped silently. Only
            // an exception thrown by a setter or flow lands here.
            try {
                // A known key with no branch here matches nothing and is a no-op. Every new key in
                // knownKeys needs a matching branch.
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
                // This is logged and then the loop moves on. A bad value costs only its own key,
                // and the rest of the restore goes ahead.
                System.err.println("[BackupService] Failed to apply $key: ${e.message}")
            }
        }
    }
}
