package llc.itdev.incy.latency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.PerAppRules
import llc.itdev.incy.platform.AutostartManager
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.AppLog

/** Settings screen state over [PreferencesManager]: sidebar, log level, autostart and per-app proxy rules. */
class SettingsViewModel(
    val preferences: PreferencesManager,
) {
    /**
     * SupervisorJob keeps one failed write from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Serializes read-modify-write edits of the per-app rules. */
    private val rulesMutex = Mutex()

    /**
     * Eagerly collected from construction; false until the stored value arrives.
     */
    val sidebarCollapsedFlow: StateFlow<Boolean> =
        preferences.sidebarCollapsed().stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * "error" until the stored level arrives.
     */
    val logLevel: StateFlow<String> = preferences.logLevel.stateIn(scope, SharingStarted.Eagerly, "error")

    /** Per-app proxy rules (program keys) and their match modes. */
    val ruleItems: StateFlow<List<String>> = preferences.perAppProxyApps().stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Keyed by rule item, as in setRuleLabel.
     */
    val ruleLabels: StateFlow<Map<String, String>> =
        preferences.perAppProxyMatchModes().stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Runs a settings write off the UI thread. */
    fun update(block: suspend PreferencesManager.() -> Unit): Job = scope.launch { preferences.block() }

    fun setSidebarCollapsed(collapsed: Boolean) {
        update { setSidebarCollapsed(collapsed) }
    }

    /** Stores the level and applies it to the log backend at once. */
    fun setLogLevel(level: String) {
        // Applied before the stored write, so it takes effect even while the write is pending.
        AppLog.setLevel(AppLog.LogLevel.parse(level))
        update { setLogLevel(level) }
    }

    /** Registers or removes the OS autostart entry, then stores the choice. */
    fun setAutostart(enabled: Boolean): Job = scope.launch {
        // The mutex shared with other autostart updates keeps OS changes and the stored flag from
        // interleaving.
        AutostartManager.updateMutex.withLock {
            // An OS failure is swallowed; the choice is still stored, so it can differ from the OS
            // state.
            runCatching { if (enabled) AutostartManager.enable() else AutostartManager.disable() }
            preferences.setAutostart(enabled)
        }
    }

    /** Adds the rules of [transfer] (and their labels) to the per-app list. */
    fun importRules(transfer: PerAppRules.RuleTransfer): Job = scope.launch {
        // Both values are read and written under the lock, so concurrent edits don't drop each
        // other's changes.
        rulesMutex.withLock {
            val items = preferences.perAppProxyApps().first()
            val labels = preferences.perAppProxyMatchModes().first()
            // Existing rules keep their order, and new ones go after them; a label in the transfer
            // replaces the stored one for the same key.
            preferences.setPerAppProxy((items + transfer.rules).distinct(), labels + transfer.labels)
        }
    }

    /** Adds the programs at [paths] to the per-app list. */
    fun enqueue(paths: List<String>): Job =
        importRules(PerAppRules.RuleTransfer(paths.map { PerAppRules.matches(it, OsDetector.isWindows) }))

    /**
     * Removing an item that is absent writes the lists unchanged.
     */
    fun removeRule(item: String): Job = scope.launch {
        rulesMutex.withLock {
            val items = preferences.perAppProxyApps().first()
            val labels = preferences.perAppProxyMatchModes().first()
            preferences.setPerAppProxy(items - item, labels - item)
        }
    }

    fun setRuleLabel(item: String, label: String): Job = scope.launch {
        rulesMutex.withLock {
            val labels = preferences.perAppProxyMatchModes().first()
            // The label is stored even when item is not in the rule list.
            preferences.setPerAppProxy(preferences.perAppProxyApps().first(), labels + (item to label))
        }
    }

    /**
     * Clears rules and labels together under the same lock as other edits.
     */
    fun clearRules(): Job = scope.launch { rulesMutex.withLock { preferences.setPerAppProxy(emptyList(), emptyMap()) } }
}
