/*
 * Tests SubscriptionRepository with a real database, preference file and config store, fetching
 * from a local HTTP server. Path /a serves five links, one per protocol plus one that cannot be
 * parsed, together with title and usage headers; path /b serves a single renamed VLESS link. Store
 * builds the data layer over the shared temp directory, and a second Store over the same files
 * shows what survives a reopen, which needs close on the first one beforehand so the preference
 * file is released. tearDown stops the server, cancels every scope a Store created and deletes the
 * directory.
 */
package llc.itdev.incy.data.config

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore
import llc.itdev.incy.domain.model.ProxyProtocol
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SubscriptionRepositoryTest {
    /**
     * One directory per test instance; every Store in a test opens the same files in it, which is
     * what the reopen test relies on.
     */
    private val dir = Files.createTempDirectory("incy-subs").toFile()
    /**
     * Each Store adds its scope here so tearDown can cancel all of them, including stores a test
     * never closed.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    private val vmessJson = """{"v":"2","ps":"Vmess Two","add":"host2.example","port":"8443","id":"b831381d-6324-4d53-ad4f-8cda48b30812","aid":"0","net":"tcp","type":"none","tls":""}"""
    /**
     * Four valid links in the provider's order, then one with a space in its authority that must
     * be dropped; the vmess and ss links are Base64-encoded when the list is built.
     */
    private val links = listOf(
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@host1.example:443?encryption=none&security=tls&sni=a.example&type=ws&path=%2Fws#Vless%20One",
        "vmess://" + Base64.getEncoder().encodeToString(vmessJson.toByteArray()),
        "trojan://secret@host3.example:443?sni=t.example#Trojan%20Three",
        "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:pw".toByteArray()) + "@host4.example:8388#SS%20Four",
        "vless://not a link",
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/a") { ex ->
            val body = links.joinToString("\n").toByteArray()
            // profile-title is expected as the subscription's display name and
            // subscription-userinfo as its usage figures; total=1000 is what the first test reads
            // back.
            ex.responseHeaders.add("profile-title", "Provider A")
            ex.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=1000; expire=0")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        createContext("/b") { ex ->
            val body = links.first().replace("Vless%20One", "Only%20B").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /** The program's data layer over the files in [dir]. */
    private inner class Store {
        /**
         * The SupervisorJob keeps a failing child from cancelling the store's other work on this
         * scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes.add(it) }
        val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
        private val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
        val configs = ConfigRepository(VlessConfigStore(db), prefs)
        private val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo2"))
        val subscriptions = SubscriptionRepository(SubscriptionLocalSource(db), configs, routing, prefs)

        /** Stops the settings store and waits until its file is released. */
        suspend fun close() = scope.coroutineContext[Job]!!.cancelAndJoin()
    }

    @AfterTest
    fun tearDown() {
        server.stop(0)
        scopes.forEach { it.cancel() }
        dir.deleteRecursively()
    }

    @Test
    fun `a fetched subscription is stored with its servers and read back`() = runBlocking {
        val store = Store()
        // getOrThrow turns a failed Result into a test failure that carries the cause.
        val subscription = store.subscriptions.fetchSubscription("$base/a").getOrThrow()

        assertEquals("Provider A", subscription.displayName)
        assertEquals(1000L, subscription.userInfo?.total)
        val servers = store.configs.getConfigsBySubscription(subscription.id).first()
        // In the provider's order; the broken link is left out.
        assertEquals(listOf("Vless One", "Vmess Two", "Trojan Three", "SS Four"), servers.map { it.name })
        assertEquals(
            setOf(ProxyProtocol.VLESS, ProxyProtocol.VMESS, ProxyProtocol.TROJAN, ProxyProtocol.SHADOWSOCKS),
            servers.map { it.protocol }.toSet(),
        )
        val vless = servers.single { it.protocol == ProxyProtocol.VLESS }
        assertEquals("host1.example" to 443, vless.address to vless.port)
        assertEquals("/ws", vless.path)
        // serversCount counts only the parsed servers: 4, not the 5 lines served.
        assertEquals(4, store.subscriptions.subscriptionFlow(subscription.id).first()?.serversCount)
    }

    @Test
    fun `a refetch keeps the servers' ids and adds none`() = runBlocking {
        val store = Store()
        val first = store.subscriptions.fetchSubscription("$base/a").getOrThrow()
        // The ids are collected as a set, so the later comparison ignores order.
        val ids = store.configs.getConfigsBySubscription(first.id).first().map { it.id }.toSet()

        val again = store.subscriptions.fetchSubscription("$base/a").getOrThrow()

        // Refetching the same URL matches the existing subscription instead of inserting a second
        // one.
        assertEquals(first.id, again.id)
        assertEquals(1, store.subscriptions.observeSubscriptions().first().size)
        // Equal id sets show that the existing servers were updated in place, not deleted and
        // recreated.
        assertEquals(ids, store.configs.getConfigsBySubscription(first.id).first().map { it.id }.toSet())
    }

    @Test
    fun `a renamed and a removed subscription stay so after reopening`() = runBlocking {
        val store = Store()
        val a = store.subscriptions.fetchSubscription("$base/a").getOrThrow()
        val b = store.subscriptions.fetchSubscription("$base/b").getOrThrow()
        store.subscriptions.rename(a.id, "Renamed")
        store.subscriptions.delete(b.id)
        // Closing waits for the preference store's scope to finish, so the reopened Store reads a
        // released, fully written file.
        store.close()

        val reopened = Store()
        val subs = reopened.subscriptions.observeSubscriptions().first()
        assertEquals(listOf("Renamed"), subs.map { it.displayName })
        // Every remaining server belongs to a, so deleting b also removed its servers.
        assertTrue(reopened.configs.allConfigs.first().all { it.subscriptionId == a.id })
        // A refresh from the provider keeps the user's name.
        reopened.subscriptions.refreshSubscription(a.id)!!.getOrThrow()
        assertEquals("Renamed", reopened.subscriptions.subscriptionFlow(a.id).first()?.displayName)
    }

    @Test
    fun `an unreachable subscription fails and stores nothing`() = runBlocking {
        val store = Store()
        // No context matches /missing, so the JDK server answers 404 and fetchSubscription returns
        // a failed Result.
        val result = store.subscriptions.fetchSubscription("$base/missing")
        assertTrue(result.isFailure)
        // No subscription row is left behind by the failed attempt.
        assertEquals(emptyList(), store.subscriptions.observeSubscriptions().first())
    }
}
