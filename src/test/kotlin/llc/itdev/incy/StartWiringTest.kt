/*
 * Checks the start-up wiring end to end: Koin is started with the app module plus a database and
 * settings store in a temp folder, and a link is fed through IpcLinkCollector to the
 * DeepLinkHandler. The test waits for the handler's state to carry a ServiceEvent.Success and
 * hands that event to ServiceEventCollector. It then asserts the notifier message, the cleared
 * state, the stored config and the restored window. The window collector must be running before
 * the link is emitted, and stopKoin after each test lets the next one start Koin again.
 */
package llc.itdev.incy

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.delay
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.latency.ConfigViewModel
import llc.itdev.incy.latency.ProfileViewModel
import llc.itdev.incy.latency.ServerImportViewModel
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.latency.ThemeViewModel
import llc.itdev.incy.latency.TrafficViewModel
import llc.itdev.incy.latency.VpnViewModel
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.presentation.ui.components.Notifier
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.ServiceEvent
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StartWiringTest {
    /**
     * Koin keeps one global context, so without stopping it the next startKoin in this JVM would
     * fail.
     */
    @AfterTest
    fun tearDown() = stopKoin()

    @Test
    fun `a link handed over by a second launch is imported, announced and shows the window`() = runBlocking {
        val dir = Files.createTempDirectory("incy-wiring").toFile()
        // Keeps the program's own folders (routing profiles, cache) in the temp dir when the paths were not read yet.
        System.setProperty("user.home", dir.path)
        val koin = startKoin {
            // The second module supplies the database and settings store on files in the temp
            // folder.
            modules(appModule, module {
                single { DatabaseOpener.openDatabase(File(dir, "incy.db")) }
                single { PreferencesManager.create(File(dir, "preferences.json")) }
            })
        }.koin
        // Everything main fetches can be built from the module.
        listOf(VpnViewModel::class, ConfigViewModel::class, SettingsViewModel::class, ThemeViewModel::class,
            TrafficViewModel::class, ProfileViewModel::class, ServerImportViewModel::class).forEach { koin.get<Any>(it) }
        val router = koin.get<DeepLinkHandler>()
        val preferences = koin.get<PreferencesManager>()

        val windowState = WindowState(isMinimized = true)
        val visible = mutableStateOf(false)
        val restoreCount = mutableStateOf(0)
        val showJob = launch { CollectSharedFlowJob(windowState, visible, restoreCount).run() }
        // runBlocking runs on one thread, so yielding lets the launched job start before the link
        // is emitted.
        yield()

        val link = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#wired"
        IpcLinkCollector(router).emit(link)
        // filterNotNull skips the initial null state, so first returns the first event the handler
        // publishes, and the timeout turns a hang into a failure.
        val event = withTimeout(10_000) { router.mutableState.filterNotNull().first() }
        assertTrue(event is ServiceEvent.Success, event.toString())
        ServiceEventCollector(preferences, router).emit(event)

        assertEquals(event.message, Notifier.queue.tryReceive().getOrNull()?.message)
        assertNull(router.mutableState.value)
        assertEquals(listOf("127.0.0.1"), koin.get<ConfigRepository>().getAllConfigs().first().map { it.address })
        // Polled every 20 ms because visibility is set by the job launched above, not by the emit
        // call.
        withTimeout(5_000) { while (!visible.value) delay(20) }
        assertTrue(!windowState.isMinimized && restoreCount.value > 0)
        // runBlocking waits for every child it launched, so the still-running collector job is
        // cancelled here.
        showJob.cancel()
    }
}
