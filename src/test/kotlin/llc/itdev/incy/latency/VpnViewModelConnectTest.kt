/*
 * Drives a real connect through VpnViewModel and VpnConnectionManager with a native core library
 * loaded from target/bin, and skips the class when that library is missing. Connection state,
 * errors and traffic are read from VpnConnectionManager's flows, so all tests share one lazily
 * built store set and view model. Each test ends with a disconnect or error followed by
 * onDisconnectCallback, leaving the manager idle for the next test. The tests cover a proxied
 * request through the SOCKS port, a start failure on a busy port, and the DNS entries written to
 * the engine config when routing profiles are on.
 */
package llc.itdev.incy.latency

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.TestStores
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.service.PingPreparer
import llc.itdev.incy.service.VpnConnectionManager
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.json.JSONObject
import org.junit.Test

/** The connect job through VpnViewModel and VpnConnectionManager, with the core-library stand-in (stubs/build.sh). */
class VpnViewModelConnectTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun useStandInCore() {
            // AppPaths.binDir = <resources dir>/bin = target/bin, where stubs/build.sh puts libincycore.so.
            System.setProperty("compose.application.resources.dir", File("target").absolutePath)
            // assumeTrue marks the class as skipped rather than failed when the library has not
            // been built.
            assumeTrue("run bash stubs/build.sh first", File("target/bin/libincycore.so").isFile)
        }

        // One program for both tests: VpnConnectionManager keeps the first settings store it is given,
        // so one an earlier test class attached is dropped first.
        private val stores by lazy { TestStores("incy-connect") }
        /**
         * A getter, so every use goes through the lazy stores.
         */
        private val preferences get() = stores.prefs
        /**
         * Built on first use inside a test, after the class setup has set the resources directory.
         */
        private val vm by lazy {
            VpnConnectionManager.sessionHandler = null
            VpnViewModel(stores.configs, preferences, stores.routing, PingPreparer(stores.routing, stores.subscriptions, preferences))
        }
    }

    /**
     * A VLESS server on the loopback host with security=none, used as the server to connect to in
     * every test.
     */
    private val server = ConfigParser().parseConfig("vless://0b6f4c52-0000-4000-8000-000000000001@127.0.0.1:9?security=none#local")!!

    /**
     * Binding port 0 yields a free port, and the socket is closed at once so the core can bind
     * that port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Waits up to 20 seconds for the shared connection state to reach the given state.
     */
    private suspend fun awaitState(state: ConnectionState) = withTimeout(20_000) {
        VpnConnectionManager.connectionState.first { it == state }
    }

    @Test
    fun `connect relays through the socks port, disconnect frees it and records the traffic`() = runBlocking<Unit> {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 5); ex.responseBody.use { it.write("hello".toByteArray()) } }
            start()
        }
        val port = freePort()
        preferences.setTunnelMode("PROXY_ONLY")
        preferences.setSocksPort(port)
        val seen = mutableListOf<ConnectionState>()
        // The watcher records every state on another dispatcher because CONNECTING may pass before
        // awaitState starts looking; synchronized guards the list shared between the two threads.
        val watcher = launch(Dispatchers.Default) { VpnConnectionManager.connectionState.collect { synchronized(seen) { seen += it } } }
        try {
            vm.connect(server).join()
            awaitState(ConnectionState.CONNECTED)
            assertTrue(ConnectionState.CONNECTING in synchronized(seen) { seen.toList() })

            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
            // A plain HTTP request through the SOCKS proxy must come back with the local server's
            // body.
            val body = URL("http://127.0.0.1:${http.address.port}/").openConnection(proxy).getInputStream().use { String(it.readBytes()) }
            assertEquals("hello", body)
            // The traffic counters lag behind the request, so this waits for a non-zero download.
            withTimeout(10_000) { VpnConnectionManager.trafficStats.first { it.totalDownloadBytes > 0 } }

            vm.disconnect()
            awaitState(ConnectionState.DISCONNECTED)
            // Called directly once DISCONNECTED is reached, as each test does before the next one
            // starts.
            VpnConnectionManager.onDisconnectCallback()
            // Binding the port again shows the core released it; a port still bound would make
            // this throw.
            ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1")).close()
            // The session's traffic went into the usage statistics. Read afresh each time: a DataStore collector
            // that starts while a write is under way can miss that write.
            withTimeout(10_000) {
                while (preferences.preferencesFlow.first().let { it.totalDownload == 0L || it.connectionsCount == 0 }) delay(100)
            }
        } finally {
            watcher.cancel()
            http.stop(0)
        }
    }

    @Test
    fun `a core that cannot start ends in ERROR with its message`() = runBlocking<Unit> {
        // The busy socket holds the port for the whole block, so the core's SOCKS listener cannot
        // bind it.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { busy ->
            preferences.setTunnelMode("PROXY_ONLY")
            preferences.setSocksPort(busy.localPort)
            vm.connect(server).join()
            awaitState(ConnectionState.ERROR)
            // orEmpty keeps a null message from breaking the check, and the message must name the
            // busy port.
            val message = VpnConnectionManager.errorMessage.value.orEmpty()
            assertTrue("${busy.localPort}" in message, message)
            VpnConnectionManager.onDisconnectCallback()
        }
    }

    @Test
    fun `with routing on, the active profile's typed DNS reaches the engine config`() = runBlocking<Unit> {
        preferences.setTunnelMode("PROXY_ONLY")
        preferences.setSocksPort(freePort())
        preferences.setRoutingProfilesEnabled(true)
        // The active profile is switched to bypass_cn, whose remote DNS is expected as the second
        // server entry.
        stores.routing.setActiveName("bypass_cn")
        try {
            vm.connect(server).join()
            awaitState(ConnectionState.CONNECTED)
            // The engine config file is read after CONNECTED, so it is the one written for this
            // connect.
            val dns = JSONObject(AppPaths.xrayConfigFile.readText()).getJSONObject("dns").getJSONArray("servers")
            assertEquals("223.5.5.5", dns.getJSONObject(1).getString("address"))
        } finally {
            // Routing and the active profile are reset even when the test fails, because the
            // stores are shared with the other tests.
            preferences.setRoutingProfilesEnabled(false)
            stores.routing.setActiveName("default")
            vm.disconnect()
            awaitState(ConnectionState.DISCONNECTED)
            VpnConnectionManager.onDisconnectCallback()
        }
    }
}
