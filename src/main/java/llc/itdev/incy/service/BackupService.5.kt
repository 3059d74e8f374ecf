package llc.itdev.incy.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class BackupService private constructor(
    private val localDataSource: SubscriptionLocalSource,
    private val preferences: PreferencesManager,
    private val json2: Json
) {
    /**
     * Format number for the backup layout, fixed at 1 for every instance.
     */
    private val version = 1

    /**
     * With the default replay of zero, a message emitted while nobody collects is lost. The four
     * extra slots let tryEmit succeed without suspending while slow collectors lag by up to four
     * messages.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Read-only view, so only this class can emit.
     */
    val messages: SharedFlow<String> = _messages

    /**
     * Set lookups ignore order, so the grouping comments here are only for reading and need not
     * match the order used in sendSettings.
     */
    private val knownKeys = setOf(
        // ── Network ──
        "dns_servers", "test_dns", "ping_protocol", "ping_protocol_user_override",
        "ping_test_url", "ping_timeout", "auto_connect", "kill_switch",
        "preferred_ip_type", "fragmentation_enabled",
        "connection_idle_timeout", "enable_sniffing",
        // ── Xray core ──
        "use_fragmentation", "use_mux", "mux_concurrency", "mux_xudp_concurrency",
        "mux_xudp_proxy_udp443", "tcp_max_connections", "udp_max_connections",
        "domestic_dns", "remote_dns", "tun_ipv4_cidr",
        // ── Multi-proxy (SOCKS5) ──
        "socks5_auth_enabled", "socks5_block_udp",
        // ── Fragment/Noise ──
        "fragment_packets", "fragment_length", "fragment_interval",
        "use_noises", "noise_type", "noise_packet", "noise_delay",
        // ── Server ──
        "server_sort_order",
        // ── Performance ──
        "auto_update_enabled", "auto_update_interval", "log_level",
        "excluded_apps", "preferred_dns", "selected_dns_servers", "use_udp_networks",
        "routing_profiles_store", "scheduled_tasks",
        "hwid_user_id_override"
    )

    /**
     * Uses the device's default time zone and pads every field, so the result is always ten
     * characters: four-digit year, two-digit month, two-digit day. Locale.US keeps the digits
     * ASCII whatever the device locale is.
     */
    private fun getBackupDate(): String = backupDateFormat.format(Date())

    companion object {
        // SimpleDateFormat keeps mutable parsing state, and this one instance is shared by every
        // BackupService through the companion, so getBackupDate must not run on two threads at
        // once.
        private val backupDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    /**
     * Carries no message or cause, so any handler sees only its type.
     */
    private class BackupException : Exception()

    // Reads the current value of each preference and puts it into the map under its key.
    private suspend fun sendSettings(jsonItems: MutableMap<String, JsonElement>) {
        /**
         * Each first() suspends until that preference flow emits once and then takes only that
         * value. The reads run one after another, so a setting changed partway through can leave
         * the map mixing old and new values.
         */
        putJsonValue(jsonItems, "ping_protocol", preferences.pingProtocol.first())
        putJsonValue(jsonItems, "ping_protocol_user_override", preferences.pingProtocolUserOverride.first())
        putJsonValue(jsonItems, "ping_test_url", preferences.pingTestUrl.first())
        putJsonValue(jsonItems, "ping_timeout", preferences.pingTimeout.first())
        putJsonValue(jsonItems, "auto_connect", preferences.autoConnect.first())
        putJsonValue(jsonItems, "kill_switch", preferences.killSwitch.first())

        /**
         * Later puts under the same key replace earlier ones, so every key here must stay unique
         * or one setting would silently overwrite another.
         */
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
        /**
         * Several keys written below, such as this one and the LAN, fake DNS, per-app and UI keys,
         * are not in knownKeys. Any check against that set treats them differently from the rest.
         */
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
        /**
         * The MUX keys sit in this block, not beside use_mux, but they are still in knownKeys
         * under the Xray core group.
         */
        putJsonValue(jsonItems, "mux_concurrency", preferences.muxConcurrency.first())
        putJsonValue(jsonItems, "mux_xudp_concurrency", preferences.muxXudpConcurrency.first())
        putJsonValue(jsonItems, "mux_xudp_proxy_udp443", preferences.muxXudpProxyUdp443.first())
    }

}
