package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BackupServiceTest {
    private val dir = Files.createTempDirectory("incy-backup").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One program store: database, settings and routing profiles in their own directory. */
    private inner class Store(name: String) {
        // Each file is prefixed with the store name, so two stores in one test keep separate
        // databases and settings.
        val prefs = PreferencesManager.create(File(dir, "$name.json"), scope)
        private val db = DatabaseOpener.openDatabase(File(dir, "$name.db"))
        val local = SubscriptionLocalSource(db)
        val configs = ConfigRepository(VlessConfigStore(db), prefs)
        private val routing = RoutingProfileRepository(prefs, File(dir, "$name-routing"), File(dir, "$name-geo"), File(dir, "$name-geo2"))
        // The repositories and the backup service share the same prefs, configs and routing, so
        // whatever a restore writes is visible through configNames, subscriptionNames and prefs.
        val subscriptions = SubscriptionRepository(local, configs, routing, prefs)
        val service = BackupService(subscriptions, configs, routing, local, prefs)

        // Names are compared as sets, so the order the repository returns them in does not matter.
        suspend fun configNames() = configs.allConfigs.first().map { it.name }.toSet()
        suspend fun subscriptionNames() = local.observeAll().first().map { it.name }.toSet()
    }

    @AfterTest
    fun tearDown() {
        // Cancels the scope handed to every PreferencesManager, then removes the files of all
        // stores.
        scope.cancel()
        dir.deleteRecursively()
    }

    private suspend fun filledStore(): Store = Store("source").apply {
        local.insert(Subscription(name = "Provider", url = "https://sub.invalid/list"))
        configs.saveConfig(VLESSConfig(name = "manual", address = "10.0.0.1", port = 443))
        prefs.setKillSwitch(true)
        prefs.setFavorites(setOf("fav-1"))
    }

    /**
     * Fails the test unless the result is a Payload, and otherwise unwraps it for importPayload.
     */
    private fun payloadOf(result: RestoreResult) = assertIs<RestoreResult.Payload>(result).payload

    @Test
    fun `a password backup restores servers, subscriptions and settings into an empty store`() = runBlocking {
        // encrypt returns the backup as text sealed with the password, which importBackup opens
        // again.
        val text = filledStore().service.encrypt("secret")

        val target = Store("target")
        // Restoring takes two steps: importBackup turns the text into a Payload, and importPayload
        // writes that payload with the chosen mode.
        target.service.importPayload(payloadOf(target.service.importBackup(text, "secret")), BackupSettings.REPLACE)

        assertEquals(setOf("manual"), target.configNames())
        assertEquals(setOf("Provider"), target.subscriptionNames())
        assertTrue(target.prefs.killSwitch.first())
        assertEquals(setOf("fav-1"), target.prefs.observeFavorites().first())
    }

    @Test
    fun `merge keeps local servers and favorites, replace removes them`() = runBlocking {
        // One payload taken from a filled store is applied twice to the same target, first merged
        // and then replaced.
        val payload = payloadOf(filledStore().service.let { it.importBackup(it.encrypt("pw"), "pw") })

        val merged = Store("merged").apply {
            configs.saveConfig(VLESSConfig(name = "local", address = "10.0.0.2", port = 443))
            prefs.setFavorites(setOf("fav-local"))
        }
        // MERGE adds the backup's server and favourite next to the local ones.
        merged.service.importPayload(payload, BackupSettings.MERGE)
        assertEquals(setOf("local", "manual"), merged.configNames())
        assertEquals(setOf("fav-local", "fav-1"), merged.prefs.observeFavorites().first())

        // REPLACE on the same store then drops the local server and favourite, leaving only those
        // from the backup.
        merged.service.importPayload(payload, BackupSettings.REPLACE)
        assertEquals(setOf("manual"), merged.configNames())
        assertEquals(setOf("fav-1"), merged.prefs.observeFavorites().first())
    }

    @Test
    fun `a wrong or missing password is reported, not imported`() = runBlocking {
        val service = filledStore().service
        val text = service.encrypt("right")
        // A wrong password yields WrongPassword and no password yields NeedsPassword; neither
        // yields a payload.
        assertEquals(RestoreResult.WrongPassword, service.importBackup(text, "wrong"))
        assertEquals(RestoreResult.NeedsPassword, service.importBackup(text))
    }

    @Test
    fun `the link form carries a small backup and refuses a large one`() = runBlocking {
        val small = Store("small").apply { configs.saveConfig(VLESSConfig(name = "manual", address = "10.0.0.1", port = 443)) }
        // createDeepLink returns the link, or null when it is too large, together with the size it
        // measured.
        val (link, size) = small.service.createDeepLink("pw")
        assertTrue(link!!.startsWith("incy://backup/") && size <= 2048)
        // parseDeepLink turns the link back into backup text, which importBackup opens like any
        // other backup.
        val payload = payloadOf(small.service.importBackup(small.service.parseDeepLink(link)!!, "pw"))
        assertEquals(listOf("manual"), payload.manualConfigs.map { it.name })

        // Twenty more servers push the size past 2048, so no link is returned.
        repeat(20) { small.configs.saveConfig(VLESSConfig(name = "server $it", address = "10.0.1.$it", port = 443)) }
        val (none, bigSize) = small.service.createDeepLink("pw")
        assertEquals(null, none)
        assertTrue(bigSize > 2048)
    }

    @Test
    fun `a backup link handed over before the page opens is offered there once`() = runBlocking {
        val service = Store("links").service
        // The link is posted before anyone collects messages, yet the first collector must still
        // receive it.
        service.postMessage("incy://backup/abc")
        assertEquals("incy://backup/abc", withTimeout(5_000) { service.messages.first() })
        // A second collector gets nothing within 300 ms, so the link is handed out only once.
        assertNull(withTimeoutOrNull(300) { service.messages.first() })
    }

    @Test
    fun `backups are written as version 2 and only version 1 wrappers are read`() = runBlocking {
        val service = filledStore().service
        // The plain backup JSON carries version 2.
        assertEquals(2, Json.parseToJsonElement(service.createBackupJson()).jsonObject["version"]!!.jsonPrimitive.int)
        val wrapper = service.encrypt("pw")
        // Changing the wrapper's incyBackup marker from 1 to 2 makes the same text Invalid even
        // with the right password. The replace only works if encrypt writes exactly "incyBackup":
        // 1 with one space.
        assertEquals(RestoreResult.Invalid, service.importBackup(wrapper.replace("\"incyBackup\": 1", "\"incyBackup\": 2"), "pw"))
    }
}
