package llc.itdev.incy.latency

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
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
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.service.PingPreparer
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Test

/** Ping-all of the server list, through the worker stand-in (stubs/build.sh). */
class ConfigViewModelPingTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun useStandInWorker() {
            // AppPaths.binDir = <resources dir>/bin = target/bin, where stubs/build.sh puts incy-worker.
            System.setProperty("compose.application.resources.dir", File("target").absolutePath)
            assumeTrue("run bash stubs/build.sh first", File("target/bin/incy-worker").isFile)
        }
    }

    private val dir = Files.createTempDirectory("incy-ping").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
    private val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
    private val configs = ConfigRepository(VlessConfigStore(db), prefs)
    private val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo_trimmed"))
    private val subscriptions = SubscriptionRepository(SubscriptionLocalSource(db), configs, routing, prefs)
    private val vm = ConfigViewModel(prefs, configs, PingPreparer(routing, subscriptions, prefs))

    private val target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        start()
    }

    @AfterTest
    fun tearDown() {
        target.stop(0)
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun `ping-all through the proxy fills each latency`() = runBlocking {
        prefs.setPingProtocol("proxy_get")
        prefs.setPingTestUrl("http://127.0.0.1:${target.address.port}/")
        val server = ConfigParser().parseConfig("vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.2:9?security=none#A")!!
        configs.saveConfig(server)

        vm.pingAll(configs.allConfigs.first())!!.join()

        val latency = withTimeout(5_000) { configs.allConfigs.first { it.single().latency != null } }.single().latency!!
        assertTrue(latency > 0, "latency $latency")
        assertEquals(emptySet(), vm.invalidKeysFlow.value)
        assertEquals(false, vm.busyState.value)
    }
}
