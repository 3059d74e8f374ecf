package llc.itdev.incy.latency

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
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
import llc.itdev.incy.service.PingPreparer

/** Adding servers through the import view model, as the Add panel and the paste button do. */
class ServerImportViewModelTest {
    private val dir = Files.createTempDirectory("incy-import").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
    private val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
    private val configs = ConfigRepository(VlessConfigStore(db), prefs)
    private val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo_trimmed"))
    private val subscriptions = SubscriptionRepository(SubscriptionLocalSource(db), configs, routing, prefs)
    private val vm = ServerImportViewModel(
        PingPreparer(routing, subscriptions, prefs), ConfigParser(), configs, subscriptions, prefs, routing,
    )

    private val links = listOf(
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:1443?encryption=none&security=none#One",
        "trojan://secret@127.0.0.1:2443?security=none#Two",
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") { ex ->
            val body = links.joinToString("\n").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterTest
    fun tearDown() {
        server.stop(0)
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun `a subscription URL adds its servers and selects one`() = runBlocking {
        val message = vm.processInput("http://127.0.0.1:${server.address.port}/sub")

        val subscription = subscriptions.observeSubscriptions().first().single()
        assertEquals(setOf("One", "Two"), configs.getConfigsBySubscription(subscription.id).first().map { it.name }.toSet())
        assertTrue(message!!.endsWith("(2 servers)"), message)
        assertTrue(configs.selectedConfig.first() != null)
    }

    @Test
    fun `pasted links are each added and a broken one is reported`() = runBlocking {
        val message = vm.processInput((links + "vless://not a link").joinToString("\n"))

        assertEquals(setOf("One", "Two"), configs.allConfigs.first().map { it.name }.toSet())
        assertEquals("Bulk import: +2, !1", message)
    }

    @Test
    fun `an empty paste imports nothing and gives no result`() = runBlocking {
        assertNull(vm.processInput("  \n "))
        assertTrue(configs.allConfigs.first().isEmpty())
    }
}
