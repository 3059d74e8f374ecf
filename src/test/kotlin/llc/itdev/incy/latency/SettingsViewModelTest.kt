/*
 * Tests SettingsViewModel over preference files in a temporary directory, each opened through
 * withStore. The first test checks that the log level and sidebar state survive a reopen and that
 * the level is applied to AppLog at once. The second builds a per-app rule transfer in one store
 * and imports it into another. tearDown puts AppLog back to ERROR, since its level lives outside
 * the store and would otherwise stay set for other tests.
 */
package llc.itdev.incy.latency

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.PerAppRules
import llc.itdev.incy.service.AppLog
import llc.itdev.incy.withStore

class SettingsViewModelTest {
    private val dir = Files.createTempDirectory("incy-settings").toFile()

    @AfterTest
    fun tearDown() {
        AppLog.setLevel(AppLog.LogLevel.ERROR)
        dir.deleteRecursively()
    }

    @Test
    fun logLevelAndSidebarAreKeptAndTheLevelApplies() {
        val file = File(dir, "preferences.json")
        withStore(file) { prefs ->
            val vm = SettingsViewModel(prefs)
            vm.setLogLevel("debug")
            vm.setSidebarCollapsed(true)
            // AppLog changes right away, while the stored values arrive through flows, hence the
            // timed waits below.
            assertEquals(AppLog.LogLevel.DEBUG, AppLog.level)
            withTimeout(5000) { vm.logLevel.first { it == "debug" } }
            withTimeout(5000) { vm.sidebarCollapsedFlow.first { it } }
        }
        withStore(file) { prefs ->
            assertEquals("debug", prefs.logLevel.first())
            assertEquals(true, prefs.sidebarCollapsed().first())
        }
    }

    @Test
    fun perAppRuleAddedThenExportedImportsElsewhere() {
        val exported = withStore(File(dir, "a.json")) { prefs ->
            val vm = SettingsViewModel(prefs)
            // join waits for each queued change, so the next step sees it.
            vm.enqueue(listOf("/usr/bin/firefox")).join()
            vm.setRuleLabel("/usr/bin/firefox", "name").join()
            // Enqueuing the same path again still leaves one entry, as the assertion below shows.
            vm.enqueue(listOf("/usr/bin/firefox")).join()
            assertEquals(listOf("/usr/bin/firefox"), prefs.perAppProxyApps().first())
            // The labels set by setRuleLabel are read back through perAppProxyMatchModes.
            PerAppRules.buildRuleTransfer(prefs.perAppProxyApps().first(), prefs.perAppProxyMatchModes().first())
        }
        withStore(File(dir, "b.json")) { prefs ->
            val vm = SettingsViewModel(prefs)
            vm.enqueue(listOf("/usr/bin/curl")).join()
            vm.importRules(PerAppRules.parse(exported)).join()
            // Imported rules are appended after the existing curl rule.
            assertEquals(listOf("/usr/bin/curl", "/usr/bin/firefox"), prefs.perAppProxyApps().first())
            assertEquals(mapOf("/usr/bin/firefox" to "name"), prefs.perAppProxyMatchModes().first())
            vm.removeRule("/usr/bin/firefox").join()
            assertEquals(listOf("/usr/bin/curl"), prefs.perAppProxyApps().first())
            // Removing a rule also drops its label.
            assertEquals(emptyMap(), prefs.perAppProxyMatchModes().first())
        }
    }
}
