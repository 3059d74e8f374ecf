package llc.itdev.incy.service

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore

/** The subscription timer that main starts. */
class AutoUpdateServiceTest {
    private val dir = Files.createTempDirectory("incy-autoupdate").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
    private val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
    private val configs = ConfigRepository(VlessConfigStore(db), prefs)
    private val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo_trimmed"))
    private val subscriptions = SubscriptionRepository(SubscriptionLocalSource(db), configs, routing, prefs)
    private val service = AutoUpdateService(subscriptions, prefs)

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
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun `a due subscription is refreshed by the timer and its new servers stored`(): Unit = runBlocking {
        val sub = subscriptions.fetchSubscription("http://127.0.0.1:${server.address.port}/sub").getOrThrow()
        // Last fetched two hours ago: due under the default hourly interval.
        subscriptions.update(sub.copy(lastUpdated = System.currentTimeMillis() - 2 * 3_600_000L))
        served = "trojan://secret@127.0.0.1:2443?security=none#New"

        service.start()

        // Fails by timeout unless the refresh replaced the servers.
        withTimeout(20_000) {
            configs.getConfigsBySubscription(sub.id).first { list -> list.map { it.name } == listOf("New") }
        }
    }
}
