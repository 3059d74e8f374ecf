/*
 * Checks that the level set in AppLog decides which AppLogger messages FileLogger writes to
 * incy.log in the chosen directory. It also checks how LogLevel.parse maps setting strings.
 */
package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppLogTest {
    private val dir = Files.createTempDirectory("incy-log").toFile()

    @AfterTest
    fun tearDown() {
        // The level is global, so it is reset to ERROR to keep later tests from inheriting WARNING
        // or NONE.
        AppLog.setLevel(AppLog.LogLevel.ERROR)
        dir.deleteRecursively()
    }

    @Test
    fun `the log file gets the messages at or above the chosen level`() {
        FileLogger.setLogDir(dir)
        AppLog.setLevel(AppLog.LogLevel.parse("warning"))
        AppLogger.warn("Test", "kept line")
        AppLogger.info("Test", "dropped line")

        val text = File(dir, "incy.log").readText()
        assertTrue("kept line" in text)
        assertFalse("dropped line" in text)

        // NONE suppresses even error messages.
        AppLog.setLevel(AppLog.LogLevel.NONE)
        AppLogger.error("Test", "not even errors")
        assertFalse("not even errors" in File(dir, "incy.log").readText())
    }

    @Test
    fun `an unknown level setting falls back to error`() {
        assertEquals(AppLog.LogLevel.ERROR, AppLog.LogLevel.parse("verbose"))
        // The short form warn is accepted as WARNING, while an unknown word such as verbose falls
        // back to ERROR.
        assertEquals(AppLog.LogLevel.WARNING, AppLog.LogLevel.parse("warn"))
    }
}
