/*
 * Runs AutoUpdateService against a local subscription server whose reply body can be swapped
 * between requests. The subscription is first fetched while the server returns Old. Its
 * lastUpdated is then set two hours back and the body switched to New before start, so the timer
 * finds it due. The test waits until the configs stored for that subscription change to New.
 */
package llc.itdev.incy.service

import llc.itdev.incy.TestStores
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The subscription timer that main starts. */
class AutoUpdateServiceTest {
    private val stores = TestStores("incy-autoupdate")
    private val service = AutoUpdateService(stores.subscriptions, stores.prefs)

    /**
     * Volatile because the server's handler thread reads this value while the test thread
     * reassigns it.
     */
    @Volatile
    private var served = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:1443?security=none#Old"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") { ex ->
            val body = served.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterTest
    fun tearDown() {
        service.stop()
        server.stop(0)
        stores.scope.cancel()
        stores.dir.deleteRecursively()
    }

    @Test
    fun `a due subscription is refreshed by the timer and its new servers stored`(): Unit = runBlocking {
        val sub = stores.subscriptions.fetchSubscription("http://127.0.0.1:${server.address.port}/sub").getOrThrow()
        // Last fetched two hours ago: due under the default hourly interval.
        stores.subscriptions.update(sub.copy(lastUpdated = System.currentTimeMillis() - 2 * 3_600_000L))
        // Swapped after the first fetch, so only a refresh by the timer can store New.
        served = "trojan://secret@127.0.0.1:2443?security=none#New"

        service.start()

        // Fails by timeout unless the refresh replaced the servers.
        withTimeout(20_000) {
            // first suspends until an emitted list holds exactly the New server.
            stores.configs.getConfigsBySubscription(sub.id).first { list -> list.map { it.name } == listOf("New") }
        }
    }
}
