/*
 * Checks that pinging every saved server through ConfigViewModel with the "proxy_get" protocol
 * writes a latency back to the config store. The latency is positive when the local HTTP target
 * answers, and -1 when the active routing profile's geo files return 404. Each test sets ping
 * prefs, saves one parsed vless config, runs pingAll and joins its job, then reads the stored
 * config back.
 */
package llc.itdev.incy.latency

import llc.itdev.incy.TestStores
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.RoutingProfile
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
            // assumeTrue skips every test in the class, rather than failing them, when the worker
            // binary is missing.
            assumeTrue("run bash stubs/build.sh first", File("target/bin/incy-worker").isFile)
        }
    }

    private val stores = TestStores("incy-ping")
    private val vm = ConfigViewModel(stores.prefs, stores.configs, PingPreparer(stores.routing, stores.subscriptions, stores.prefs))

    /**
     * Port 0 lets the OS pick a free port, which the tests read back through target.address.port.
     */
    private val target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of -1 sends no body. Every path not under /geo/ gets 204, so the ping URL "/"
        // succeeds.
        createContext("/") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        // The longer matching context wins, so geo file downloads get 404.
        createContext("/geo/") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        start()
    }

    @AfterTest
    fun tearDown() {
        target.stop(0)
        // Cancels the stores' scope before their directory is deleted.
        stores.scope.cancel()
        stores.dir.deleteRecursively()
    }

    @Test
    fun `ping-all through the proxy fills each latency`() = runBlocking {
        stores.prefs.setPingProtocol("proxy_get")
        stores.prefs.setPingTestUrl("http://127.0.0.1:${target.address.port}/")
        val server = ConfigParser().parseConfig("vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.2:9?security=none#A")!!
        stores.configs.saveConfig(server)

        // The !! requires pingAll to return a job, and join waits for it to finish.
        vm.pingAll(stores.configs.allConfigs.first())!!.join()

        // Waits up to 5 s for an emission whose only config has a latency, since a read right
        // after join may still show null.
        val latency = withTimeout(5_000) { stores.configs.allConfigs.first { it.single().latency != null } }.single().latency!!
        assertTrue(latency > 0, "latency $latency")
        assertEquals(emptySet(), vm.invalidKeysFlow.value)
        assertEquals(false, vm.busyState.value)
    }

    @Test
    fun `a proxy ping whose routing geo files cannot be had fails`() = runBlocking {
        stores.prefs.setPingProtocol("proxy_get")
        stores.prefs.setPingTestUrl("http://127.0.0.1:${target.address.port}/")
        val geo = "http://127.0.0.1:${target.address.port}/geo/"
        val profile = RoutingProfile(name = "Own geo", geoipUrl = "${geo}geoip.dat", geositeUrl = "${geo}geosite.dat", blockDomains = listOf("geosite:category-ads"))
        stores.routing.saveProfile(profile)
        stores.routing.setActiveName(profile.id)
        stores.prefs.setRoutingProfilesEnabled(true)
        stores.configs.saveConfig(ConfigParser().parseConfig("vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.2:9?security=none#A")!!)

        vm.pingAll(stores.configs.allConfigs.first())!!.join()

        // -1 is the latency recorded for a failed ping.
        assertEquals(-1, stores.configs.allConfigs.first().single().latency)
    }
}
