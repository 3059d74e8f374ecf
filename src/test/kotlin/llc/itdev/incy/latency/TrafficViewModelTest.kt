/*
 * Tests TrafficViewModel's statistics over a real preference file. A recorded connection with its
 * traffic and time shows up in the stats, and resetting daily traffic clears today's counters but
 * keeps the totals.
 */
package llc.itdev.incy.latency

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.PreferencesManager

class TrafficViewModelTest {
    private val dir = Files.createTempDirectory("incy-traffic").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = PreferencesManager.create(File(dir, "preferences.json"), scope)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun statisticsShowASessionsTraffic() = runBlocking {
        val vm = TrafficViewModel(prefs)
        // What PingLogger records for a session.
        prefs.recordConnection("NL-1", at = 1234L)
        prefs.addTraffic(uploadBytes = 100, downloadBytes = 2000)
        prefs.addConnectionTime(3)

        // Waits for an emission that has both the connection and the traffic, since the three
        // writes reach the flow asynchronously.
        val stats = withTimeout(5000) { vm.stats.first { it.connectionsCount == 1 && it.totalDownloadBytes == 2000L } }
        assertEquals(100L, stats.todayUploadBytes)
        assertEquals(2000L, stats.todayDownloadBytes)
        assertEquals(3L, stats.totalConnectionTimeMinutes)
        assertEquals("NL-1", stats.lastConnectedServer)
        assertEquals(1234L, stats.lastConnectedAt)
        // weeklyUsage holds seven days, and the last entry is today with 100 + 2000 = 2100 bytes.
        assertEquals(7, stats.weeklyUsage.size)
        assertEquals(2100L, stats.weeklyUsage.last().let { it.uploadBytes + it.downloadBytes })

        vm.resetDailyTraffic()
        val reset = withTimeout(5000) { vm.stats.first { it.todayDownloadBytes == 0L } }
        // The totals are untouched by the daily reset.
        assertEquals(2000L, reset.totalDownloadBytes)
    }
}
