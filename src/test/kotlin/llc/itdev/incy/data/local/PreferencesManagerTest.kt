/*
 * Tests PreferencesManager on a temporary JSON file. Settings written in one withStore session are
 * read back in another, and the raw file uses plain camelCase keys. addTraffic keeps running
 * totals plus per-day entries, which forDate turns into today's counters.
 */
package llc.itdev.incy.data.local

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import llc.itdev.incy.withStore
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PreferencesManagerTest {
    private val dir = Files.createTempDirectory("incy-prefs").toFile()
    private val file = File(dir, "preferences.json")

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun `a setting survives reopening the store and is plain camelCase JSON`() {
        withStore(file) { prefs ->
            prefs.setKillSwitch(true)
            prefs.setUiScale(125)
            prefs.setHardwareAcceleration(false)
            prefs.setSelectedConfigId("server-1")
        }
        // A second session over the same file sees these values only if the first session wrote
        // them to disk.
        withStore(file) { prefs ->
            assertEquals(true, prefs.killSwitch.first())
            assertEquals(125, prefs.uiScale().first())
            assertEquals("server-1", prefs.selectedConfigId.first())
        }
        // RenderDiagnostics and WindowsSystemProxy read the file directly.
        val json = Json.parseToJsonElement(file.readText()).jsonObject
        // Read as a JSON boolean; a missing key would make this comparison fail with null.
        assertEquals(false, json["hardwareAcceleration"]?.jsonPrimitive?.boolean)
    }

    @Test
    fun `traffic counts per day and today resets on another date`() = withStore(file) { prefs ->
        val day = LocalDate.of(2024, 5, 3)
        // Two additions on the same day add up: upload 100 + 1 = 101 and download 200 + 2 = 202.
        prefs.addTraffic(100, 200, day)
        prefs.addTraffic(1, 2, day)
        prefs.addTraffic(10, 20, day.plusDays(1))

        val stored = prefs.preferencesFlow.first()
        // The totals cover all days: 100 + 1 + 10 = 111 up and 200 + 2 + 20 = 222 down.
        assertEquals(111L to 222L, stored.totalUpload to stored.totalDownload)
        // Per-day entries are keyed by the date's ISO text.
        assertEquals(101L, stored.dailyTraffic[day.toString()]?.uploadBytes)
        // forDate takes today's figures from the entry for the given date, and the next day holds
        // only 10 and 20.
        val nextDay = PreferencesManager.forDate(stored, day.plusDays(1))
        assertEquals(10L to 20L, nextDay.todayUpload to nextDay.todayDownload)
        val later = PreferencesManager.forDate(stored, day.plusDays(5))
        // Five days later there is no entry, so today's upload is 0.
        assertEquals(0L, later.todayUpload)
    }
}
