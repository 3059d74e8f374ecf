/*
 * Serves a release feed from a local HttpServer and points the incy.maker.url property at it.
 * checkForUpdates then fetches /desktop/RELEASE.json from this server and publishes what it finds
 * in updateFlow. Every platform section carries the same page, so the expected downloadUrl holds
 * on whichever OS runs the test. The property is restored or cleared afterwards, and
 * isNewerVersion is checked on its own.
 */
package llc.itdev.incy.service

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppUpdateCheckerTest {
    @Test
    fun `a newer version in the feed is offered with this platform's download page`() = runBlocking {
        // Port 0 lets the OS pick a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/desktop/RELEASE.json") { exchange ->
            val page = "http://127.0.0.1/download"
            val body = """{"desktop":{"version":"99.0.0","name":"New",
                "linux":{"x64_portable":"$page","arm64_portable":"$page"},
                "windows":{"x64":"$page","arm64":"$page"},"macos":{"intel":"$page","arm64":"$page"}}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val previous = System.getProperty("incy.maker.url")
        System.setProperty("incy.maker.url", "http://127.0.0.1:${server.address.port}")
        try {
            AppUpdateChecker.checkForUpdates()
            val info = AppUpdateChecker.updateFlow.value!!
            assertEquals("99.0.0", info.version)
            assertEquals("http://127.0.0.1/download", info.downloadUrl)
        } finally {
            if (previous == null) System.clearProperty("incy.maker.url") else System.setProperty("incy.maker.url", previous)
            server.stop(0)
        }
    }

    @Test
    fun `versions compare part by part as numbers`() {
        assertTrue(AppUpdateChecker.isNewerVersion("3.10.0", "3.9.5"))
        // 3.9 and 3.9.0 count as equal, so neither is newer; 3.10.0 beats 3.9.5 because 10 is
        // compared as a number.
        assertFalse(AppUpdateChecker.isNewerVersion("3.9", "3.9.0"))
        assertFalse(AppUpdateChecker.isNewerVersion("3.9.4", "3.9.5"))
    }
}
