/*
 * Runs the servers list composable against the program's own Koin graph, which program() builds on
 * a temporary database and preferences file with a network monitor that reports Ethernet. One test
 * checks that on Ethernet a name marked "only Mobile" is hidden while "only Wi-Fi" stays. The
 * other removes one row through its confirmation dialog and then reads the repository to prove
 * that only that server went. program() starts a global Koin, so tearDown stops it after each
 * test; SettingsScreenTest uses the same helper.
 */
package llc.itdev.incy.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.appModule
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.ui.settings.showServers
import llc.itdev.incy.service.NetworkType
import llc.itdev.incy.service.NetworkTypeMonitor
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** The program's Koin module on a temporary store, on Ethernet, holding servers by [names]. */
internal fun program(vararg names: String): Koin {
    val dir = Files.createTempDirectory("incy-servers").toFile()
    val koin = startKoin {
        // The second module is listed after appModule so its database, preferences and network
        // monitor are the ones resolved for those types.
        modules(appModule, module {
            single { DatabaseOpener.openDatabase(File(dir, "incy.db")) }
            single { PreferencesManager.create(File(dir, "preferences.json")) }
            single { NetworkTypeMonitor { NetworkType.ETHERNET } }
        })
    }.koin
    // Servers are stored before the Koin is returned, so the screen finds them on its first load.
    runBlocking {
        names.forEachIndexed { i, name ->
            koin.get<ConfigRepository>().addConfig(VLESSConfig(name = name, address = "10.0.0.$i", port = 443))
        }
    }
    return koin
}

@OptIn(ExperimentalTestApi::class)
class ServersScreenTest {
    @AfterTest
    fun tearDown() = stopKoin()

    @Test
    fun `on Ethernet the servers list hides a server marked only Mobile`() = runComposeUiTest {
        val koin = program("A only Mobile", "B only Wi-Fi", "C")
        setContent { showServers(koin.get(), koin.get(), koin.get()) {} }
        // The test waits for "C", which is shown, so the list has loaded; otherwise the absence
        // check on the Mobile server could pass on an empty list.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("C").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("B only Wi-Fi").assertExists()
        onNodeWithText("A only Mobile").assertDoesNotExist()
    }

    @Test
    fun `a server row's remove, once confirmed, deletes that server only`() = runComposeUiTest {
        val koin = program("Keep", "Drop")
        setContent { showServers(koin.get(), koin.get(), koin.get()) {} }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Drop").fetchSemanticsNodes().isNotEmpty() }
        // Each row has a "Remove" icon, so the match is narrowed to the one inside the row whose
        // text is "Drop".
        onNode(hasContentDescription("Remove") and hasAnyAncestor(hasText("Drop"))).performClick()
        onNodeWithText("Remove this server?").assertExists()
        // This matches the dialog's confirm button by its text; the row icons carry "Remove" only
        // as a content description.
        onNodeWithText("Remove").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Drop").fetchSemanticsNodes().isEmpty() }
        // The result is read from the stored configs rather than the screen.
        val names = runBlocking { koin.get<ConfigRepository>().allConfigs.first().map { it.name } }
        assertEquals(listOf("Keep"), names)
    }
}
