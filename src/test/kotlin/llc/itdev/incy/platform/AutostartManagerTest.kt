/*
 * Enables autostart, checks the desktop entry it writes under XDG_CONFIG_HOME, then expects
 * migrateIfNeeded(false) to delete that entry and report autostart as off.
 */
package llc.itdev.incy.platform

import org.junit.Assume.assumeTrue
import org.junit.Test
import java.io.File
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AutostartManagerTest {
    @Test
    fun `autostart entry is written and removed`() {
        // Runs only when XDG_CONFIG_HOME lies inside the JVM temp directory, so the test does not
        // write into the user's real autostart folder.
        assumeTrue(privateConfigHome())
        val entry = File(System.getenv("XDG_CONFIG_HOME"), "autostart/incy.desktop")

        AutostartManager.enable()
        assertTrue(AutostartManager.isEnabled())
        assertTrue(entry.readLines().any { it.startsWith("Exec=") && it.endsWith(" --autostart") })

        AutostartManager.migrateIfNeeded(false)
        assertFalse(entry.exists())
        assertFalse(AutostartManager.isEnabled())
    }
}
