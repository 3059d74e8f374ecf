package llc.itdev.incy.service

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource

class BackupService(
    private val profileRepository: SubscriptionRepository,
    private val configSource: ConfigRepository,
    private val configStore: RoutingProfileRepository,
    private val localDataSource: SubscriptionLocalSource,
    private val preferences: PreferencesManager
) {

    private class BackupException : Exception()

    /**
     * isLenient and ignoreUnknownKeys let imports accept loose JSON and fields this class does not
     * model.
     */
    private val json = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
    }

    /**
     * Same decoding tolerance as json, but the output is compact.
     */
    private val json2 = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }

    private val version = 1

    /**
     * With extraBufferCapacity = 1, one message can be held while no collector is ready, so
     * tryEmit does not fail right away.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val messages: SharedFlow<String> = _messages

    companion object {
        /**
         * SimpleDateFormat is not thread-safe, and this instance lives in the companion object, so
         * all BackupService instances share it. Calls from concurrent threads need to be
         * serialized.
         */
        private val backupDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // The pattern writes a literal 'Z', so the formatter must run in UTC for that suffix
            // to be true.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * Unlike backupDateFormat, no time zone is set, so names use the device's default zone.
         * Locale.US keeps the digits ASCII whatever the user's locale is.
         */
        private val backupNameFormat = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US)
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

}
