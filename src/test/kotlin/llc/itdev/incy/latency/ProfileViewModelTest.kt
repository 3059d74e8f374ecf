/*
 * Tests ProfileViewModel over a real RoutingProfileRepository in a temporary directory. Choosing a
 * profile makes it active and saves its id, and deleting one removes it from the list. Both tests
 * first wait until the list holds more than one profile, though none is added here, and they wrap
 * every wait in withTimeout so a flow that never emits fails the test instead of hanging.
 */
package llc.itdev.incy.latency

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.service.GeoCacheCleaner
import llc.itdev.incy.service.RoutingAutoUpdater

class ProfileViewModelTest {
    private val dir = Files.createTempDirectory("incy-profiles").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
    private val repository = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo_trimmed"))
    private val vm = ProfileViewModel(repository, prefs, GeoCacheCleaner(), RoutingAutoUpdater(repository))

    @AfterTest
    fun tearDown() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun chosenProfileBecomesActiveAndIsKept() = runBlocking {
        // The list fills asynchronously, so first waits for more than one entry; with several, the
        // last one is not the only profile.
        val profiles = withTimeout(5000) { vm.profiles.first { it.size > 1 } }
        val chosen = profiles.last()
        vm.switchProfile(chosen.id)
        assertEquals(chosen.name, withTimeout(5000) { repository.activeProfile.first { it.id == chosen.id } }.name)
        // activeProfileName is a plain property, not a flow, so the loop polls every 20 ms until
        // it holds the chosen id.
        withTimeout(5000) { while (prefs.activeProfileName != chosen.id) delay(20) }
    }

    @Test
    fun deletedProfileLeavesTheList() = runBlocking {
        val profiles = withTimeout(5000) { vm.profiles.first { it.size > 1 } }
        val gone = profiles.last()
        vm.deleteProfile(gone)
        // Waits for a list without the deleted id, because the removal reaches the flow
        // asynchronously.
        val left = withTimeout(5000) { vm.profiles.first { list -> list.none { it.id == gone.id } } }
        // At least one profile remains after one of several is deleted.
        assertTrue(left.isNotEmpty())
    }
}
