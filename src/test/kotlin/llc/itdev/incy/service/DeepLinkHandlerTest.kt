/*
 * Wires a DeepLinkHandler to real repositories on a temp database and settings file, then feeds it
 * links as strings. handleDeepLink returns a job that each test joins before reading mutableState,
 * so the event checked belongs to the link just handled. The tests cover an incy routing link
 * carrying a base64url profile, a routing link with a broken percent escape, and a vless link that
 * adds and selects a server.
 */
package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.latency.VpnViewModel

/** Links as the OS or a second launch hands them to the running program. */
class DeepLinkHandlerTest {
    private val dir = Files.createTempDirectory("incy-deeplink").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
    private val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
    private val local = SubscriptionLocalSource(db)
    private val configs = ConfigRepository(VlessConfigStore(db), prefs)
    private val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo_trimmed"))
    private val subscriptions = SubscriptionRepository(local, configs, routing, prefs)
    /**
     * The handler gets the same configs, subscriptions and routing that the test reads back, plus
     * a backup service and a view model built on them.
     */
    private val handler = DeepLinkHandler(
        configs, subscriptions, ConfigParser(), routing,
        BackupService(subscriptions, configs, routing, local, prefs),
        VpnViewModel(configs, prefs, routing, PingPreparer(routing, subscriptions, prefs)),
    )

    @AfterTest
    fun tearDown() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun `an incy routing link imports and activates its profile`() = runBlocking {
        // URL-safe base64 without padding leaves no plus, slash or equals signs in the path
        // segment.
        val profile = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"Name":"Work","DirectSites":["example.org"]}""".toByteArray())

        handler.handleDeepLink("incy://routing/add/$profile").join()

        // RoutingImported is the event left after a successful import.
        assertIs<ServiceEvent.RoutingImported>(handler.mutableState.value)
        val active = routing.activeProfile.first()
        // The profile's DirectSites list must turn into directDomains on the active profile.
        assertEquals("Work", active.name)
        assertEquals(listOf("example.org"), active.directDomains)
    }

    @Test
    fun `a routing link with a broken percent escape reports an error`() = runBlocking {
        // %zz is not a valid percent escape, so handling must end in an Error event.
        handler.handleDeepLink("incy://routing/add/%zz").join()

        assertIs<ServiceEvent.Error>(handler.mutableState.value)
        // Unit makes the block return Unit, since the value of runBlocking becomes the test
        // method's return type.
        Unit
    }

    @Test
    fun `a vless link adds the server and selects it`() = runBlocking {
        handler.handleDeepLink("vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:1443?security=none#Home").join()

        // The success message uses the name taken from the link fragment after the # sign.
        assertEquals(ServiceEvent.Success("Server added: Home"), handler.mutableState.value)
        assertEquals("Home", configs.selectedConfig.first()?.name)
    }
}
