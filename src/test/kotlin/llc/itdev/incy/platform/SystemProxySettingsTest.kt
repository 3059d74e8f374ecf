/*
 * Drives SystemProxySettings against the GNOME proxy schema through gsettings, and skips when
 * there is no private session or the schema is missing. enable records the earlier values in a
 * proxy-gnome.json journal in the config directory. disable restores those values and removes the
 * journal, but keeps any key the user changed in between.
 */
package llc.itdev.incy.platform

import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SystemProxySettingsTest {
    private val schema = "org.gnome.system.proxy"
    private val journal = File(LinuxPaths.configDir, "proxy-gnome.json")

    @Before
    fun gnomeProxySettings() {
        assumeTrue(privateDesktopSession() && hasCommand("gsettings"))
        assumeTrue(run("gsettings", "list-schemas").lines().contains(schema))
        // Resets every key of the schema, so each test starts from defaults such as mode 'none'
        // and an empty socks host.
        run("gsettings", "reset-recursively", schema)
    }

    @Test
    fun `system proxy is set and then restored through the journal`() {
        SystemProxySettings.enable(mixedPort = 10809)
        assertEquals("'manual'", run("gsettings", "get", schema, "mode"))
        assertEquals("'127.0.0.1'", run("gsettings", "get", "$schema.socks", "host"))
        assertEquals("10809", run("gsettings", "get", "$schema.http", "port"))
        assertTrue(journal.exists())

        SystemProxySettings.disable()
        assertEquals("'none'", run("gsettings", "get", schema, "mode"))
        assertEquals("''", run("gsettings", "get", "$schema.socks", "host"))
        assertFalse(journal.exists())
    }

    @Test
    fun `a setting the user changed while connected is kept`() {
        // The port is read before enable so the test can check that disable restores this value
        // and not 10809.
        val port = run("gsettings", "get", "$schema.http", "port")
        SystemProxySettings.enable(mixedPort = 10809)
        // Stands in for the user switching the mode while connected; disable must leave 'auto' in
        // place instead of the journaled value.
        run("gsettings", "set", schema, "mode", "auto")

        SystemProxySettings.disable()
        assertEquals("'auto'", run("gsettings", "get", schema, "mode"))
        assertEquals(port, run("gsettings", "get", "$schema.http", "port"))
    }
}
