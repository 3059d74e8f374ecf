/*
 * Builds a temporary home with an executable script and two desktop entries, then points user.home
 * at it. The scanner is expected to return only the visible entry, with its Exec path resolved to
 * the script's canonical path and its icon name. The finally block restores user.home and deletes
 * the temporary home even when an assertion fails.
 */
package llc.itdev.incy.platform

import org.junit.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals

class DesktopAppScannerTest {
    @Test
    fun `installed app scanner lists a desktop entry and skips hidden ones`() {
        val home = Files.createTempDirectory("incy-home").toFile()
        val savedHome = System.getProperty("user.home")
        try {
            val tool = File(home, "bin/incy-test-tool").apply {
                parentFile.mkdirs()
                writeText("#!/bin/sh\n")
                setExecutable(true)
            }
            val applications = File(home, ".local/share/applications").apply { mkdirs() }
            File(applications, "incy-test.desktop").writeText(
                "[Desktop Entry]\nType=Application\nName=Incy Test App\nExec=\"${tool.path}\" --open %U\nIcon=incy-test\n"
            )
            // NoDisplay=true marks this entry as one the scanner must leave out.
            File(applications, "incy-hidden.desktop").writeText(
                "[Desktop Entry]\nType=Application\nName=Incy Hidden App\nExec=${tool.path}\nNoDisplay=true\n"
            )
            System.setProperty("user.home", home.path)

            // The scanner may also find other desktop entries on the machine, so the test keeps
            // only names with the Incy prefix.
            val apps = DesktopAppScanner().getInstalledApps().filter { it.name.startsWith("Incy ") }
            // The quoted Exec path and its --open %U arguments must come back as just the script's
            // canonical path.
            assertEquals(listOf(InstalledApp("Incy Test App", tool.canonicalPath, "incy-test")), apps)
        } finally {
            System.setProperty("user.home", savedHome)
            home.deleteRecursively()
        }
    }
}
