/*
 * Persists the program's settings, login and onboarding state, and traffic counters in a single
 * DataStore of Preferences, stored in a file chosen by the companion's factory functions. Each
 * value is exposed as a Flow derived from the store's data stream and is changed by a suspend
 * setter that runs one dataStore.edit transaction. A few synchronous getters instead block on the
 * stream's first value. Most settings pass through the private setting and put helpers, which
 * supply a default while a key is unset and remove the key when given null. Traffic statistics are
 * kept as one JSON string under a single key, and each update rewrites that string whole inside
 * one edit.
 */
package llc.itdev.incy.data.local

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences as DataPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.TunnelService
import llc.itdev.incy.platform.WindowGeometry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * All reads and writes go through the injected store and nothing is cached here, so every flow
 * reflects the latest committed edit. Managers built over the same DataStore instance see one
 * another's writes.
 */
class PreferencesManager(private val dataStore: DataStore<DataPreferences>) : AppPreferencesSource {

    /**
     * This flow is nullable and emits null until the flag is first written. Callers reach it
     * through isOverviewExpanded(), which maps null to false. Like the other flows in this block
     * it has no distinctUntilChanged, so it emits again on every edit of the store, including
     * edits to unrelated keys.
     */
    private val isOverviewExpanded = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.IS_OVERVIEW_EXPANDED]
        }

    /**
     * Emits null rather than false while registration was never recorded, so collectors must
     * handle the null case themselves.
     */
    override val isRegistrationComplete = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.REG_COMPLETE]
        }

    /**
     * Holds the Int that setShowOnboarding stores, and is null while unset.
     */
    override val showOnboarding = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.SHOW_ONBOARDING]
        }

    /**
     * An Int with no unit fixed in this class; it stays null until setReauthInterval runs.
     */
    override val reauthInterval = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.REAUTH_INTERVAL]
        }

    override val lastOnBoardingVersionViewed = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.LAST_ONBOARD_VIEW]
        }

    /**
     * Holds the value last passed to setLastReauthenticated, and is null before the first one is
     * saved.
     */
    override val lastReauthenticated: Flow<Long?> = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.LAST_REAUTH]
        }

    override val lastLogoutAll = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.LAST_LOGOUT_ALL]
        }

    /**
     * Null means the login state was never stored, which is different from an explicit false
     * written by setLoginState(false).
     */
    override val isLoggedIn = dataStore.data
        .catchErrors()
        .map { prefs: DataPreferences ->
            prefs[PreferencesKeys.USER_LOGGED_IN]
        }

    override suspend fun setShowOnboarding(versionCode: Int) {
        // Each setter in this block is its own edit transaction. edit suspends until the new
        // preferences are committed, so a collector that starts afterwards sees the new value.
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.SHOW_ONBOARDING] = versionCode
        }
    }

    override suspend fun setRegistrationComplete(isRegistered: Boolean) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.REG_COMPLETE] = isRegistered
        }
    }

    override suspend fun setOverviewCardState(isExpanded: Boolean) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.IS_OVERVIEW_EXPANDED] = isExpanded
        }
    }

    override suspend fun setLoginState(isLoggedIn: Boolean) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.USER_LOGGED_IN] = isLoggedIn
        }
    }

    override suspend fun setReauthInterval(interval: Int) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.REAUTH_INTERVAL] = interval
        }
    }

    /**
     * Stores the Long exactly as passed; no clock is read here.
     */
    override suspend fun setLastReauthenticated(visited: Long) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.LAST_REAUTH] = visited
        }
    }

    override suspend fun setLastLogoutAll(timestamp: Long) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.LAST_LOGOUT_ALL] = timestamp
        }
    }

    override suspend fun setLastOnboardingViewed(version: Int) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.LAST_ONBOARD_VIEW] = version
        }
    }

    /**
     * Removes every key in the store, not only the ones above. App settings, favorites, window
     * geometry and traffic statistics are all dropped, so each setting flow falls back to its
     * default.
     */
    override suspend fun clearStorage() {
        dataStore.edit { prefs: MutablePreferences ->
            prefs.clear()
        }
    }

    /**
     * An unset state reads as collapsed.
     */
    override fun isOverviewExpanded(): Flow<Boolean> {
        return isOverviewExpanded.map { it ?: false }
    }

    // ── App settings ──────────────────────────────────────────────────────────────────────
    // Every setting is a flow of its current value (the default while unset) and a suspend
    // setter. Keys are the camelCase names, as preferences.json holds them.

    private val data: Flow<DataPreferences> = dataStore.data.catchErrors()

    /**
     * Reads key from each emission, substitutes default while it is absent, and drops repeats, so
     * writing one setting does not wake collectors of the others. Example: flag("useMux", false)
     * emits false, then true after setUseMux(true), and emits nothing when some other key changes.
     */
    private fun <T> setting(key: DataPreferences.Key<T>, default: T): Flow<T> =
        data.map { prefs -> prefs[key] ?: default }.distinctUntilChanged()

    /**
     * Keys are rebuilt from the name on every call. Each name in this class is always used with
     * one key type, which keeps reads and writes of that name matching.
     */
    private fun flag(name: String, default: Boolean) = setting(booleanPreferencesKey(name), default)
    private fun number(name: String, default: Int) = setting(intPreferencesKey(name), default)
    private fun text(name: String, default: String) = setting(stringPreferencesKey(name), default)

    /**
     * A null value removes the key, so the matching flow returns to its default instead of holding
     * a stored empty value.
     */
    private suspend fun <T> put(key: DataPreferences.Key<T>, value: T?) {
        dataStore.edit { prefs ->
            if (value == null) prefs.remove(key) else prefs[key] = value
        }
    }

    private suspend fun putFlag(name: String, value: Boolean) = put(booleanPreferencesKey(name), value)
    private suspend fun putNumber(name: String, value: Int) = put(intPreferencesKey(name), value)
    private suspend fun putText(name: String, value: String?) = put(stringPreferencesKey(name), value)

    /** Current stored values, for the synchronous getters. */
    private fun snapshot(): DataPreferences = runBlocking { data.first() }

    // Ping
    val pingProtocol: Flow<String> = text("pingProtocol", "tcp")
    /**
     * The URL is plain text; setPingTestUrl stores any string without checking it.
     */
    val pingTestUrl: Flow<String> = text("pingTestUrl", "https://www.gstatic.com/generate_204")
    val pingTimeout: Flow<Int> = number("pingTimeout", 5)
    val pingOnLaunch: Flow<Boolean> = flag("pingOnLaunch", false)
    val pingOnUpdate: Flow<Boolean> = flag("pingOnUpdate", true)
    val pingDisplayFormat: Flow<String> = text("pingDisplayFormat", "ms")
    /**
     * Kept separate from pingProtocol. It stays null while the user has not chosen a protocol, so
     * it cannot go through setting(), which would replace the null with a default.
     */
    private val pingProtocolOverride: Flow<String?> =
        data.map { it[stringPreferencesKey("pingProtocolUserOverride")] }.distinctUntilChanged()
    /** Whether the user chose the ping protocol (a provider's default then no longer applies). */
    val pingProtocolUserOverride: Flow<Boolean> = pingProtocolOverride.map { it != null }
    /** The user's ping protocol, or the current one when none was chosen. */
    val pingProtocolUserOverrideFlow: Flow<String> =
        combine(pingProtocolOverride, pingProtocol) { override, current -> override ?: current }

    /**
     * Writes only the current protocol. The user's choice is stored separately by
     * setPingProtocolUserOverride, and pingProtocolUserOverrideFlow prefers that value whenever it
     * is present.
     */
    suspend fun setPingProtocol(value: String) = putText("pingProtocol", value)
    suspend fun setPingTestUrl(value: String) = putText("pingTestUrl", value)
    suspend fun setPingTimeout(value: Int) = putNumber("pingTimeout", value)
    suspend fun setPingOnLaunch(value: Boolean) = putFlag("pingOnLaunch", value)
    suspend fun setPingOnUpdate(value: Boolean) = putFlag("pingOnUpdate", value)
    suspend fun setPingDisplayFormat(value: String) = putText("pingDisplayFormat", value)
    suspend fun setPingProtocolUserOverride(value: String) = putText("pingProtocolUserOverride", value)
    /**
     * Passes null, which removes the key. pingProtocolUserOverride then emits false, and the
     * combined flow follows pingProtocol again.
     */
    suspend fun clearPingProtocolUserOverride() = putText("pingProtocolUserOverride", null)

    /** Ping timeout in seconds, protocol and test URL under the names the ping callers use. */
    fun timeoutSecondsFlow(): Flow<Int> = pingTimeout
    /**
     * These functions and properties return the same flow objects as pingTimeout, pingProtocol and
     * pingTestUrl, so their values change only through the ping setters above.
     */
    fun proxyMethodFlow(): Flow<String> = pingProtocol
    fun proxyExtraFlow(): Flow<String> = pingTestUrl
    val timeoutSecondsFlow: Flow<Int> get() = pingTimeout
    val tagFlow: Flow<String> get() = pingProtocol
    val testUrlFlow: Flow<String> get() = pingTestUrl

    // Connection
    val autoConnect: Flow<Boolean> = flag("autoConnect", false)
    val killSwitch: Flow<Boolean> = flag("killSwitch", false)
    val preferredIpType: Flow<String> = text("preferredIpType", "auto")
    val connectionIdleTimeout: Flow<Int> = number("connectionIdleTimeout", 300)
    val enableSniffing: Flow<Boolean> = flag("enableSniffing", true)
    /**
     * The default is computed once, when this property is initialized; a stored value always takes
     * precedence over it.
     */
    val tunnelMode: Flow<String> = text("tunnelMode", TunnelModeResolver.resolveTunnelMode())
    val disconnectOnSleep: Flow<Boolean> = flag("disconnectOnSleep", false)
    val autoReconnectOnUnlock: Flow<Boolean> = flag("autoReconnectOnUnlock", true)
    val globalProxy: Flow<Boolean> = flag("globalProxy", false)
    val bypassPrivateIps: Flow<Boolean> = flag("bypassPrivateIps", true)
    /**
     * The unset default is an empty string, so the flow cannot tell an unset value apart from an
     * empty value the user saved.
     */
    val excludedRoutes: Flow<String> = text("excludedRoutes", "")
    val hardwareAcceleration: Flow<Boolean> = flag("hardwareAcceleration", true)
    val customProxyBypass: Flow<String> = text("customProxyBypass", "")

    suspend fun setAutoConnect(value: Boolean) = putFlag("autoConnect", value)
    suspend fun setKillSwitch(value: Boolean) = putFlag("killSwitch", value)
    suspend fun setPreferredIpType(value: String) = putText("preferredIpType", value)
    suspend fun setConnectionIdleTimeout(value: Int) = putNumber("connectionIdleTimeout", value)
    suspend fun setEnableSniffing(value: Boolean) = putFlag("enableSniffing", value)
    suspend fun setTunnelMode(value: String) = putText("tunnelMode", value)
    suspend fun setDisconnectOnSleep(value: Boolean) = putFlag("disconnectOnSleep", value)
    suspend fun setAutoReconnectOnUnlock(value: Boolean) = putFlag("autoReconnectOnUnlock", value)
    suspend fun setGlobalProxy(value: Boolean) = putFlag("globalProxy", value)
    suspend fun setBypassPrivateIps(value: Boolean) = putFlag("bypassPrivateIps", value)
    /**
     * The routes are stored as one text value; no parsing or validation happens here.
     */
    suspend fun setExcludedRoutes(value: String) = putText("excludedRoutes", value)
    suspend fun setHardwareAcceleration(value: Boolean) = putFlag("hardwareAcceleration", value)
    suspend fun setCustomProxyBypass(value: String) = putText("customProxyBypass", value)

    // LAN access
    val allowLanConnections: Flow<Boolean> = flag("allowLanConnections", true)
    val allowLanHotspot: Flow<Boolean> = flag("allowLanHotspot", false)
    val allowLanViaProxy: Flow<Boolean> = flag("allowLanViaProxy", false)

    suspend fun setAllowLanConnections(value: Boolean) = putFlag("allowLanConnections", value)
    suspend fun setAllowLanHotspot(value: Boolean) = putFlag("allowLanHotspot", value)
    suspend fun setAllowLanViaProxy(value: Boolean) = putFlag("allowLanViaProxy", value)

    // DNS
    val remoteDns: Flow<String> = text("remoteDns", "https://1.1.1.1/dns-query")
    val domesticDns: Flow<String> = text("domesticDns", "8.8.8.8")
    /**
     * Defaults to an empty string, the same value an explicit empty save would produce.
     */
    val vpnDns: Flow<String> = text("vpnDns", "")
    val enableFakeDns: Flow<Boolean> = flag("enableFakeDns", false)

    suspend fun setRemoteDns(value: String) = putText("remoteDns", value)
    suspend fun setDomesticDns(value: String) = putText("domesticDns", value)
    suspend fun setVpnDns(value: String) = putText("vpnDns", value)
    suspend fun setEnableFakeDns(value: Boolean) = putFlag("enableFakeDns", value)

    // Xray core: limits, mux, fragment, noises
    val tcpMaxConnections: Flow<Int> = number("tcpMaxConnections", 256)
    val udpMaxConnections: Flow<Int> = number("udpMaxConnections", 128)
    val useMux: Flow<Boolean> = flag("useMux", false)
    val muxConcurrency: Flow<Int> = number("muxConcurrency", 8)
    val muxXudpConcurrency: Flow<Int> = number("muxXudpConcurrency", 16)
    /**
     * The value is text, not an enum, so any string passed to the setter is stored as is.
     */
    val muxXudpProxyUdp443: Flow<String> = text("muxXudpProxyUdp443", "reject")
    val useFragmentation: Flow<Boolean> = flag("useFragmentation", false)
    val fragmentPackets: Flow<String> = text("fragmentPackets", "tlshello")
    /**
     * Ranges such as "100-200" are kept as text and are not split or checked here.
     */
    val fragmentLength: Flow<String> = text("fragmentLength", "100-200")
    val fragmentInterval: Flow<String> = text("fragmentInterval", "10-20")
    val useNoises: Flow<Boolean> = flag("useNoises", false)
    val noiseType: Flow<String> = text("noiseType", "rand")
    val noisePacket: Flow<String> = text("noisePacket", "50-100")
    val noiseDelay: Flow<String> = text("noiseDelay", "10-16")

    suspend fun setTcpMaxConnections(value: Int) = putNumber("tcpMaxConnections", value)
    suspend fun setUdpMaxConnections(value: Int) = putNumber("udpMaxConnections", value)
    suspend fun setUseMux(value: Boolean) = putFlag("useMux", value)
    /** Same setting as [setUseMux]; the provider turns it off through this name. */
    suspend fun setMuxEnabled(value: Boolean) = setUseMux(value)
    suspend fun setMuxConcurrency(value: Int) = putNumber("muxConcurrency", value)
    suspend fun setMuxXudpConcurrency(value: Int) = putNumber("muxXudpConcurrency", value)
    suspend fun setMuxXudpProxyUdp443(value: String) = putText("muxXudpProxyUdp443", value)
    suspend fun setUseFragmentation(value: Boolean) = putFlag("useFragmentation", value)
    suspend fun setFragmentPackets(value: String) = putText("fragmentPackets", value)
    suspend fun setFragmentLength(value: String) = putText("fragmentLength", value)
    suspend fun setFragmentInterval(value: String) = putText("fragmentInterval", value)
    suspend fun setUseNoises(value: Boolean) = putFlag("useNoises", value)
    /** Same setting as [setUseNoises]; the provider turns it off through this name. */
    suspend fun setNoisesEnabled(value: Boolean) = setUseNoises(value)
    suspend fun setNoiseType(value: String) = putText("noiseType", value)
    suspend fun setNoisePacket(value: String) = putText("noisePacket", value)
    suspend fun setNoiseDelay(value: String) = putText("noiseDelay", value)

    // Servers, subscriptions, updates
    val selectedConfigId: Flow<String?> =
        data.map { it[stringPreferencesKey("selectedConfigId")] }.distinctUntilChanged()
    val serverSortOrder: Flow<String> = text("serverSortOrder", "default")
    val autoUpdateEnabled: Flow<Boolean> = flag("autoUpdateEnabled", true)
    /** Subscription refresh interval in minutes. */
    val autoUpdateInterval: Flow<Int> = number("autoUpdateInterval", 60)
    val updateOnLaunch: Flow<Boolean> = flag("updateOnLaunch", true)
    val notifyOnUpdate: Flow<Boolean> = flag("notifyOnUpdate", false)
    val sendHwid: Flow<Boolean> = flag("sendHwid", true)
    val customUserAgent: Flow<String> = text("customUserAgent", "")
    val notifySubscriptionExpiry: Flow<Boolean> = flag("notifySubscriptionExpiry", true)
    val subscriptionExpiryNotifyDays: Flow<Int> = number("subscriptionExpiryNotifyDays", 3)

    /**
     * Null removes the key, so selectedConfigId emits null again.
     */
    suspend fun setSelectedConfigId(value: String?) = putText("selectedConfigId", value)
    suspend fun setServerSortOrder(value: String) = putText("serverSortOrder", value)
    suspend fun setAutoUpdateEnabled(value: Boolean) = putFlag("autoUpdateEnabled", value)
    /**
     * The interval is stored unchecked, exactly as given.
     */
    suspend fun setAutoUpdateInterval(value: Int) = putNumber("autoUpdateInterval", value)
    suspend fun setUpdateOnLaunch(value: Boolean) = putFlag("updateOnLaunch", value)
    suspend fun setNotifyOnUpdate(value: Boolean) = putFlag("notifyOnUpdate", value)
    suspend fun setSendHwid(value: Boolean) = putFlag("sendHwid", value)
    suspend fun setCustomUserAgent(value: String) = putText("customUserAgent", value)
    suspend fun setNotifySubscriptionExpiry(value: Boolean) = putFlag("notifySubscriptionExpiry", value)
    suspend fun setSubscriptionExpiryNotifyDays(value: Int) = putNumber("subscriptionExpiryNotifyDays", value)

    /** Subscription auto-update switch and interval (minutes), as the refresh scheduler reads them. */
    fun enabledFlow(): Flow<Boolean> = autoUpdateEnabled
    /**
     * These return the same flow objects as autoUpdateEnabled and autoUpdateInterval.
     */
    fun intervalFlow(): Flow<Int> = autoUpdateInterval

    // Routing
    val routingProfilesEnabled: Flow<Boolean> = flag("routingProfilesEnabled", false)
    val autoRouting: Flow<Boolean> = flag("autoRouting", false)
    /** Name of the routing profile in use, read once at start by RoutingProfileRepository. */
    val activeProfileName: String?
        get() = snapshot()[stringPreferencesKey("activeProfileName")]

    suspend fun setRoutingProfilesEnabled(value: Boolean) = putFlag("routingProfilesEnabled", value)
    /**
     * Another name for setRoutingProfilesEnabled. Both write routingProfilesEnabled, which
     * observeFlag emits.
     */
    suspend fun setRoutingEnabled(value: Boolean) = setRoutingProfilesEnabled(value)
    suspend fun setAutoRouting(value: Boolean) = putFlag("autoRouting", value)
    /**
     * The value is read back only through activeProfileName, which is a blocking snapshot rather
     * than a flow. Later changes reach readers only when they read that property again.
     */
    suspend fun setActiveProfileName(value: String) = putText("activeProfileName", value)
    /** The routing-profiles switch: whether the active profile applies. */
    fun observeFlag(): Flow<Boolean> = routingProfilesEnabled

    // Per-app proxy and SOCKS5 inbound
    val perAppProxyEnabled: Flow<Boolean> = flag("perAppProxyEnabled", false)
    val perAppProxyMode: Flow<String> = text("perAppProxyMode", "bypass")
    val socks5AuthEnabled: Flow<Boolean> = flag("socks5AuthEnabled", false)
    val socks5BlockUdp: Flow<Boolean> = flag("socks5BlockUdp", false)

    suspend fun setPerAppProxyEnabled(value: Boolean) = putFlag("perAppProxyEnabled", value)
    suspend fun setPerAppProxyMode(value: String) = putText("perAppProxyMode", value)
    suspend fun setSocks5AuthEnabled(value: Boolean) = putFlag("socks5AuthEnabled", value)
    suspend fun setSocks5BlockUdp(value: Boolean) = putFlag("socks5BlockUdp", value)

    /**
     * Stored as the text of a JSON list and decoded again on each emission; an unset key gives an
     * empty list. Decoding is not wrapped in runCatching, so text that is not a JSON list of
     * strings throws to the flow's collector.
     */
    fun perAppProxyApps(): Flow<List<String>> =
        text("perAppProxyApps", "[]").map { json.decodeFromString(appsSerializer, it) }
    /**
     * Stored as a JSON object of string to string; an unset key yields an empty map.
     */
    fun perAppProxyMatchModes(): Flow<Map<String, String>> =
        text("perAppProxyMatchModes", "{}").map { json.decodeFromString(modesSerializer, it) }

    /**
     * Both keys are written in one edit, so the list and the match modes always change together.
     * No reader sees the list from one call paired with the modes from another.
     */
    suspend fun setPerAppProxy(apps: List<String>, matchModes: Map<String, String>) {
        dataStore.edit { prefs ->
            prefs[stringPreferencesKey("perAppProxyApps")] = json.encodeToString(appsSerializer, apps)
            prefs[stringPreferencesKey("perAppProxyMatchModes")] = json.encodeToString(modesSerializer, matchModes)
        }
    }

    /**
     * text() builds a new flow on every call; all of them read the same key.
     */
    fun socks5UsernameFlow(): Flow<String> = text("socks5Username", "")
    suspend fun setSocks5Username(value: String) = putText("socks5Username", value)
    /**
     * Blocks the calling thread until the store's first value arrives. The default is
     * TunnelService.SOCKS_PORT, the same as socksPort's, so both report the same port while the
     * key is unset.
     */
    fun getSocksPort(): Int = snapshot()[intPreferencesKey("socksPort")] ?: TunnelService.SOCKS_PORT
    val socksPort: Flow<Int> = number("socksPort", TunnelService.SOCKS_PORT)
    suspend fun setSocksPort(value: Int) = putNumber("socksPort", value)
    /** Whether server remarks go out with the ping config. */
    fun isSendRemarksEnabled(): Boolean = snapshot()[booleanPreferencesKey("sendRemarks")] ?: false

    // Window, tray and look
    fun uiScale(): Flow<Int> = number("uiScale", 100)
    /**
     * Each of these functions builds a fresh flow per call, and every copy reads the same key.
     */
    fun minimizeToTray(): Flow<Boolean> = flag("minimizeToTray", true)
    fun startMinimized(): Flow<Boolean> = flag("startMinimized", false)
    fun autostart(): Flow<Boolean> = flag("autostart", false)
    /**
     * Returns a flow over the same key as autostart().
     */
    fun autostartEnabledFlow(): Flow<Boolean> = autostart()
    fun disableFontSmoothing(): Flow<Boolean> = flag("disableFontSmoothing", false)
    val showMemoryMonitor: Flow<Boolean> = flag("showMemoryMonitor", false)
    val showProxyOnlyButton: Flow<Boolean> = flag("showProxyOnlyButton", false)
    val pinConnectionControls: Flow<Boolean> = flag("pinConnectionControls", false)
    val connectionButtonStyle: Flow<String> = text("connectionButtonStyle", "default")
    /**
     * The level is free text with a default of "error"; nothing here checks it against a list.
     */
    val logLevel: Flow<String> = text("logLevel", "error")

    suspend fun setUiScale(value: Int) = putNumber("uiScale", value)
    suspend fun setMinimizeToTray(value: Boolean) = putFlag("minimizeToTray", value)
    suspend fun setStartMinimized(value: Boolean) = putFlag("startMinimized", value)
    suspend fun setAutostart(value: Boolean) = putFlag("autostart", value)
    suspend fun setDisableFontSmoothing(value: Boolean) = putFlag("disableFontSmoothing", value)
    suspend fun setShowMemoryMonitor(value: Boolean) = putFlag("showMemoryMonitor", value)
    suspend fun setShowProxyOnlyButton(value: Boolean) = putFlag("showProxyOnlyButton", value)
    suspend fun setPinConnectionControls(value: Boolean) = putFlag("pinConnectionControls", value)
    suspend fun setConnectionButtonStyle(value: String) = putText("connectionButtonStyle", value)
    suspend fun setLogLevel(value: String) = putText("logLevel", value)
    /** Marks that the program has been started once. */
    suspend fun setLaunched(value: Boolean) = putFlag("launched", value)
    /** Language code ("system" follows the OS), reduce motion, taskbar icon name, macOS Dock icon. */
    fun language(): Flow<String> = text("language", "system")
    /**
     * Stores the code as given; "system" is simply the default text.
     */
    suspend fun setLanguage(value: String) = putText("language", value)
    fun reduceMotion(): Flow<Boolean> = flag("reduceMotion", false)
    suspend fun setReduceMotion(value: Boolean) = putFlag("reduceMotion", value)
    fun appIcon(): Flow<String> = text("appIcon", "default")
    suspend fun setAppIcon(value: String) = putText("appIcon", value)
    fun hideDockIcon(): Flow<Boolean> = flag("hideDockIcon", false)
    suspend fun setHideDockIcon(value: Boolean) = putFlag("hideDockIcon", value)
    fun sidebarCollapsed(): Flow<Boolean> = flag("sidebarCollapsed", false)
    suspend fun setSidebarCollapsed(value: Boolean) = putFlag("sidebarCollapsed", value)

    /** Last window size and position; null until one was saved. */
    val windowGeometry: WindowGeometry?
        get() = snapshot()[stringPreferencesKey("windowGeometry")]
            ?.let { runCatching { json.decodeFromString(WindowGeometry.serializer(), it) }.getOrNull() }

    /** Not suspending, so it can run in a dispose handler; the write happens in the background. */
    fun saveWindowGeometry(geometry: WindowGeometry) {
        // Runs on writeScope's IO dispatcher and returns at once, so a read of windowGeometry
        // right after this call may still see the earlier value. Because the scope uses a
        // SupervisorJob, one failed write does not cancel later ones.
        writeScope.launch {
            putText("windowGeometry", json.encodeToString(WindowGeometry.serializer(), geometry))
        }
    }

    // Favorites
    fun observeFavorites(): Flow<Set<String>> = setting(stringSetPreferencesKey("favorites"), emptySet())
    /**
     * An alias of observeFavorites; both read the "favorites" string set, which is empty while
     * unset.
     */
    fun favorites(): Flow<Set<String>> = observeFavorites()
    /**
     * An empty set is stored as a key with no elements rather than removed, and it reads the same
     * as unset.
     */
    suspend fun setFavorites(value: Set<String>) = put(stringSetPreferencesKey("favorites"), value)

    // Provider theme ("AUTO" or "provider:<subscription id>") and provider defaults
    fun getProvider(): String = snapshot()[stringPreferencesKey("provider")] ?: "AUTO"
    /**
     * Uses the same key and default as getProvider, but getProvider reads once and blocks, while
     * this flow follows changes.
     */
    fun providerFlow(): Flow<String> = text("provider", "AUTO")
    suspend fun saveProvider(name: String) = putText("provider", name)
    /** Selects the theme of the given provider subscription. */
    suspend fun saveProviderTheme(subscriptionId: String) = saveProvider("provider:$subscriptionId")

    /** Whether the user changed this subscription's display by hand, so a provider must not. */
    fun hasUserOverride(subscriptionId: String): Boolean =
        subscriptionId in (snapshot()[stringSetPreferencesKey("userOverrides")] ?: emptySet())

    /**
     * Applies a premium provider's defaults: ping protocol (unless the user chose one), sort
     * order, ping display format, ping-on-update and fragment values. With [forceApply] the
     * user's ping protocol is replaced as well.
     */
    suspend fun applyPremiumSettings(settings: SubscriptionConfig.PremiumSettings, forceApply: Boolean) {
        // The user's choice is read once, before any write, so the decision below uses the state
        // at the moment of the call.
        val userProtocol = pingProtocolOverride.first()
        // A null or blank default leaves the protocol alone. Otherwise there are three cases. With
        // forceApply false and no user choice, the protocol is set. With forceApply false and a
        // user choice, it is skipped. With forceApply true, it is set and the user's choice is
        // then removed.
        settings.defaultPingProtocol?.takeIf { it.isNotBlank() }?.let {
            if (forceApply || userProtocol == null) {
                setPingProtocol(it)
                // Clearing happens after the write, so the combined flow moves from the user's
                // value straight to the provider's value and never shows an older protocol in
                // between.
                if (forceApply) clearPingProtocolUserOverride()
            }
        }
        // Each later setting is its own edit, so observers can see the provider's values arrive
        // one at a time rather than all together.
        settings.defaultSortOrder?.takeIf { it.isNotBlank() }?.let { setServerSortOrder(it) }
        settings.defaultPingDisplayFormat?.takeIf { it.isNotBlank() }?.let { setPingDisplayFormat(it) }
        // pingOnUpdate is nullable: null keeps the stored value, while false is written.
        settings.pingOnUpdate?.let { setPingOnUpdate(it) }
        // Fragmentation is only ever switched on here, never off. When fragmentEnabled is false,
        // every fragment setting stays as it is, and a null packet, length or interval keeps the
        // stored value.
        if (settings.fragmentEnabled) {
            setUseFragmentation(true)
            settings.fragmentPackets?.let { setFragmentPackets(it) }
            settings.fragmentLength?.let { setFragmentLength(it) }
            settings.fragmentInterval?.let { setFragmentInterval(it) }
        }
    }

    // ── Traffic statistics ────────────────────────────────────────────────────────────────

    /** Traffic counters as stored; [forDate] turns the today* fields into those of a given day. */
    @Serializable
    data class Preferences(
        val totalUpload: Long = 0,
        val totalDownload: Long = 0,
        /** Minutes. */
        val totalConnectionTime: Long = 0,
        val connectionsCount: Int = 0,
        val todayUpload: Long = 0,
        val todayDownload: Long = 0,
        /** Minutes. */
        val todayConnectionTime: Long = 0,
        /** ISO date the today* fields belong to. */
        val todayDate: String? = null,
        /** Per ISO date ("2024-05-03"). */
        val dailyTraffic: Map<String, DayTraffic> = emptyMap(),
        val lastConnectedServer: String? = null,
        val lastConnectedAt: Long? = null,
    )

    /**
     * One day's bytes within dailyTraffic. The field defaults let entries that lack a field decode
     * as zero.
     */
    @Serializable
    data class DayTraffic(val uploadBytes: Long = 0, val downloadBytes: Long = 0)

    /**
     * All the counters live in this one string key, as JSON of Preferences.
     */
    private val trafficKey = stringPreferencesKey("trafficStats")

    /**
     * Unset text and text that fails to decode both produce a default Preferences with zero
     * counters and no dates.
     */
    private fun decodeTraffic(prefs: DataPreferences): Preferences =
        prefs[trafficKey]?.let { runCatching { json.decodeFromString(Preferences.serializer(), it) }.getOrNull() }
            ?: Preferences()

    /**
     * Decodes on every store emission. distinctUntilChanged compares the data class by value, so
     * edits to other keys do not re-emit unchanged counters.
     */
    val preferencesFlow: Flow<Preferences> = data.map { decodeTraffic(it) }.distinctUntilChanged()

    /**
     * Decoding, the change and encoding all run inside one edit. DataStore applies concurrent
     * edits one after another on the latest stored value, so no call overwrites another's
     * increment. If the stored text fails to decode, the change starts from defaults and its
     * result replaces that text.
     */
    private suspend fun updateTraffic(change: (Preferences) -> Preferences) {
        dataStore.edit { prefs ->
            prefs[trafficKey] = json.encodeToString(Preferences.serializer(), change(decodeTraffic(prefs)))
        }
    }

    /** Adds transferred bytes to the totals, today and the day's entry (kept for seven days). */
    suspend fun addTraffic(uploadBytes: Long, downloadBytes: Long, date: LocalDate = LocalDate.now()) {
        // With nothing to add, no edit is made and the file is not rewritten.
        if (uploadBytes == 0L && downloadBytes == 0L) return
        // forDate first moves the today fields to date, so the first transfer of a new day starts
        // today* from that day's entry instead of adding to the previous day's totals.
        updateTraffic { old ->
            val current = forDate(old, date)
            // The day's running entry, or zeros when this is the day's first transfer.
            val day = current.dailyTraffic[date.toString()] ?: DayTraffic()
            // ISO dates sort as text in date order, so the filter below keeps the keys from six
            // days before date through date, plus any later keys. Example: for day D, entries for
            // D minus 7 and earlier are dropped, and D minus 6 through D remain.
            val oldest = date.minusDays(6).toString()
            // Worked example: stored totalUpload 1000, todayUpload 200 on date, and that day's
            // entry upload 200. Adding 50 bytes of upload gives totalUpload 1050, todayUpload 250
            // and an entry upload of 250.
            current.copy(
                totalUpload = current.totalUpload + uploadBytes,
                totalDownload = current.totalDownload + downloadBytes,
                todayUpload = current.todayUpload + uploadBytes,
                todayDownload = current.todayDownload + downloadBytes,
                dailyTraffic = (current.dailyTraffic + (date.toString() to DayTraffic(
                    day.uploadBytes + uploadBytes, day.downloadBytes + downloadBytes,
                ))).filterKeys { it >= oldest },
            )
        }
    }

    /** Counts a new connection to [serverName]. */
    suspend fun recordConnection(serverName: String, at: Long = System.currentTimeMillis()) {
        // Does not call forDate, so the today fields and todayDate stay untouched; only the count,
        // the last server and the time change.
        updateTraffic { old ->
            old.copy(connectionsCount = old.connectionsCount + 1, lastConnectedServer = serverName, lastConnectedAt = at)
        }
    }

    /** Adds connected minutes to the total and today. */
    suspend fun addConnectionTime(minutes: Long, date: LocalDate = LocalDate.now()) {
        // forDate aligns the today fields to date first. On a new day it sets todayConnectionTime
        // to zero, so minutes from an earlier day are not carried over.
        updateTraffic { old ->
            val current = forDate(old, date)
            current.copy(
                totalConnectionTime = current.totalConnectionTime + minutes,
                todayConnectionTime = current.todayConnectionTime + minutes,
            )
        }
    }

    /**
     * Uses the current date rather than a parameter. It zeroes the today fields, stamps todayDate
     * with today and removes today's entry from dailyTraffic, so addTraffic restarts the day from
     * zero. Totals and earlier days are kept.
     */
    suspend fun resetDailyTraffic() {
        val today = LocalDate.now().toString()
        updateTraffic { old ->
            old.copy(todayUpload = 0, todayDownload = 0, todayConnectionTime = 0, todayDate = today,
                dailyTraffic = old.dailyTraffic - today)
        }
    }

    /**
     * Clears every day entry and the today fields but keeps todayDate and all totals. When
     * todayDate still matches, forDate returns the zeroed fields as they are instead of rebuilding
     * them.
     */
    suspend fun resetWeeklyTraffic() {
        updateTraffic { old ->
            old.copy(todayUpload = 0, todayDownload = 0, todayConnectionTime = 0, dailyTraffic = emptyMap())
        }
    }

    /**
     * Used only by saveWindowGeometry. The SupervisorJob keeps one failed write from cancelling
     * the scope for later writes.
     */
    private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // Shared by every encode and decode in the class. ignoreUnknownKeys lets stored traffic
        // and geometry JSON that carries extra fields still decode.
        private val json = Json { ignoreUnknownKeys = true }
        // Serializers for the per-app list and for the string-to-string match-mode map, built once
        // and shared by every call.
        private val appsSerializer = ListSerializer(String.serializer())
        private val modesSerializer = MapSerializer(String.serializer(), String.serializer())

        /** The counters as seen on [date]: today's fields are zero unless they belong to that day. */
        fun forDate(prefs: Preferences, date: LocalDate): Preferences {
            // Compares ISO date text, the same form used for todayDate and for the dailyTraffic
            // keys.
            val iso = date.toString()
            // When the counters already belong to that day, they pass through unchanged.
            if (prefs.todayDate == iso) return prefs
            val day = prefs.dailyTraffic[iso]
            // Rebuilds the today fields from the day's entry, or zero when there is none.
            // Connection time becomes zero because day entries hold only bytes. Example: todayDate
            // is the previous day with todayUpload 500, and the entry for date has upload 40; the
            // result has todayUpload 40 and todayDate set to date.
            return prefs.copy(
                todayUpload = day?.uploadBytes ?: 0,
                todayDownload = day?.downloadBytes ?: 0,
                todayConnectionTime = 0,
                todayDate = iso,
            )
        }

        /** The settings store kept as JSON in [file] (by default the program's preferences.json). */
        fun createDataStore(
            file: File = AppPaths.preferencesFile,
            scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        ): DataStore<DataPreferences> = DataStoreFactory.create(
            serializer = PreferencesJsonSerializer,
            scope = scope,
            produceFile = { file },
        )

        // Builds a store with createDataStore and wraps it in a manager. Each call creates a new
        // DataStore, and the default scope is created anew on every call too.
        fun create(
            file: File = AppPaths.preferencesFile,
            scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        ): PreferencesManager = PreferencesManager(createDataStore(file, scope))
    }
}
