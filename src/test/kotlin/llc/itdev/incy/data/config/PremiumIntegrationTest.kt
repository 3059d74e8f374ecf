/*
 * Runs PremiumIntegration end to end against a local HTTP server that answers the provider config
 * path, with real preference and database stores in a temporary directory. registerWith points the
 * incy.maker.url system property at that server, registers one subscription with forceApply and
 * waits for the pending registration. It then reads back the stored subscription and the count of
 * themed subscriptions. The two tests check that a premium answer applies showOnHome and the
 * theme, and that a not-premium answer leaves both unset.
 */
package llc.itdev.incy.data.config

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.latency.ThemedSubscriptionsFlow
import llc.itdev.incy.service.PremiumManager
import llc.itdev.incy.data.subscription.SubscriptionRepository as ProviderConfigRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PremiumIntegrationTest {
    /** Registers one provider subscription against a local server answering [premium]; returns it afterwards. */
    private fun registerWith(premium: Boolean): Pair<Subscription, Int> = runBlocking {
        // Port 0 lets the system pick a free port, read back later from server.address, so no
        // fixed port can clash.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/subscription/config") { exchange ->
            val body = """{"success":true,"domain":"provider.test","isPremium":$premium,
                "settings":{"showOnHome":false},"theme":{"enabled":true}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val dir = Files.createTempDirectory("incy-premium").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The previous value is kept so the finally block can restore or clear it; without that
        // the override would stay set for later tests in the same JVM.
        val previous = System.getProperty("incy.maker.url")
        System.setProperty("incy.maker.url", "http://127.0.0.1:${server.address.port}")
        // Created outside try so the finally block can always call clearCache on it, even when
        // setup inside try fails.
        val providers = ProviderConfigRepository()
        try {
            val prefs = PreferencesManager.create(File(dir, "prefs.json"), scope)
            val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
            val local = SubscriptionLocalSource(db)
            val configs = ConfigRepository(VlessConfigStore(db), prefs)
            val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo2"))
            val subscriptions = SubscriptionRepository(local, configs, routing, prefs)
            val subscription = Subscription(name = "Provider", url = "https://provider.test/sub")
            local.insert(subscription)

            val integration = PremiumIntegration(PremiumManager(), subscriptions, providers, prefs, scope)
            integration.registerSubscription(subscription, forceApply = true)
            // Registration runs on scope, so this wait keeps the reads below from running before
            // the provider answer has been handled.
            integration.awaitPendingRegistration(subscription.id)

            // The pair is the stored subscription and how many subscriptions
            // ThemedSubscriptionsFlow lets through: 1 when the theme was applied, 0 otherwise.
            subscriptions.subscriptionFlow(subscription.id).first()!! to
                ThemedSubscriptionsFlow(subscriptions.subscriptionsFlow()).first().size
        } finally {
            providers.clearCache()
            if (previous == null) System.clearProperty("incy.maker.url") else System.setProperty("incy.maker.url", previous)
            // The scope is cancelled before the directory is deleted, so the preference store
            // stops working on files that are about to go.
            scope.cancel()
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    @Test
    fun `a premium answer applies the provider's extras`() {
        val (subscription, themed) = registerWith(premium = true)
        assertEquals(false, subscription.showOnHome)
        assertEquals(1, themed)
    }

    @Test
    fun `a not-premium answer leaves the extras off`() {
        val (subscription, themed) = registerWith(premium = false)
        // Null rather than false: the provider's showOnHome value was never written.
        assertNull(subscription.showOnHome)
        assertEquals(0, themed)
    }
}
