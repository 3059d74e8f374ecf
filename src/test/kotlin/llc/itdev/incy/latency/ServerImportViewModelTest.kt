/*
 * Tests ServerImportViewModel.processInput with real stores from TestStores and a local HTTP
 * server that serves two links at /sub. A subscription URL adds its servers and selects one, and
 * pasted links are each imported with the broken ones counted. Blank input returns null and
 * imports nothing. tearDown stops the server, cancels the stores' scope and deletes their
 * directory.
 */
package llc.itdev.incy.latency

import llc.itdev.incy.TestStores
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.service.PingPreparer

/** Adding servers through the import view model, as the Add panel and the paste button do. */
class ServerImportViewModelTest {
    private val stores = TestStores("incy-import")
    private val vm = ServerImportViewModel(
        PingPreparer(stores.routing, stores.subscriptions, stores.prefs), ConfigParser(), stores.configs, stores.subscriptions, stores.prefs, stores.routing,
    )

    /**
     * Both links point at the loopback host with security=none; the names One and Two are what the
     * tests look for.
     */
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
        stores.scope.cancel()
        stores.dir.deleteRecursively()
    }

    @Test
    fun `a subscription URL adds its servers and selects one`() = runBlocking {
        // processInput returns a message for the user, which here ends with the server count.
        val message = vm.processInput("http://127.0.0.1:${server.address.port}/sub")

        // single() also checks that exactly one subscription was created.
        val subscription = stores.subscriptions.observeSubscriptions().first().single()
        assertEquals(setOf("One", "Two"), stores.configs.getConfigsBySubscription(subscription.id).first().map { it.name }.toSet())
        assertTrue(message!!.endsWith("(2 servers)"), message)
        // A non-null selected config shows that the import picked a server.
        assertTrue(stores.configs.selectedConfig.first() != null)
    }

    @Test
    fun `pasted links are each added and a broken one is reported`() = runBlocking {
        val message = vm.processInput((links + "vless://not a link").joinToString("\n"))

        assertEquals(setOf("One", "Two"), stores.configs.allConfigs.first().map { it.name }.toSet())
        // +2 counts the imported links and !1 the line that failed to parse.
        assertEquals("Bulk import: +2, !1", message)
    }

    @Test
    fun `an empty paste imports nothing and gives no result`() = runBlocking {
        assertNull(vm.processInput("  \n "))
        assertTrue(stores.configs.allConfigs.first().isEmpty())
    }
}
