package llc.itdev.incy

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.DatabaseOpener
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.local.VlessConfigStore

/** The program's settings store, database and repositories in a temp folder, joined as main joins them. */
class TestStores(prefix: String) {
    val dir: File = Files.createTempDirectory(prefix).toFile()
    /**
     * A SupervisorJob keeps one failing child from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)
    val db = DatabaseOpener.openDatabase(File(dir, "incy.db"))
    /**
     * Built after prefs and db because it takes both. Subscriptions comes last because it needs
     * configs and routing.
     */
    val configs = ConfigRepository(VlessConfigStore(db), prefs)
    val routing = RoutingProfileRepository(prefs, File(dir, "routing"), File(dir, "geo"), File(dir, "geo_trimmed"))
    val subscriptions = SubscriptionRepository(SubscriptionLocalSource(db), configs, routing, prefs)
}

/** Runs [block] on a settings store in [file], then waits until the store has let go of the file, so it can be opened again. */
fun <T> withStore(file: File, block: suspend (PreferencesManager) -> T): T {
    // A fresh scope per call, so cancelling it affects only this store.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    return runBlocking {
        try {
            block(PreferencesManager.create(file, scope))
        } finally {
            // Waits until every coroutine of the store has finished, even when block throws. The
            // !! holds because the scope was built with a Job.
            scope.coroutineContext[Job]!!.cancelAndJoin()
        }
    }
}
