/*
 * Stores a secret and reads it back through PlatformSecretStore. Where secret-tool exists, the
 * test also reads the secret straight from the Secret Service, then deletes it and expects
 * retrieve to return null.
 */
package llc.itdev.incy.platform

import org.junit.Assume.assumeTrue
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlatformSecretStoreTest {
    @Test
    fun `a secret is stored and read back through the OS store`() {
        // Skipped unless XDG_CONFIG_HOME is under the temp directory and a session bus address is
        // set.
        assumeTrue(privateDesktopSession())
        val key = "incy_test_secret"
        PlatformSecretStore.store(key, "s3cret value")
        try {
            assertEquals("s3cret value", PlatformSecretStore.retrieve(key))
            // On Linux the dispatcher reaches the Secret Service through secret-tool.
            if (hasCommand("secret-tool")) {
                assertEquals("s3cret value", run("secret-tool", "lookup", "application", "llc.itdev.incy", "key", key))
            }
        } finally {
            PlatformSecretStore.delete(key)
        }
        assertNull(PlatformSecretStore.retrieve(key))
    }
}
