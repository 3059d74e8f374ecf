/*
 * Checks the single-instance hand-off across two JVMs. This process claims the instance through
 * tryAcquire. A child JVM with the same classpath, home and cache directory then runs the main
 * class with a vless link. The child must exit with 0, and the link must arrive on
 * SingleInstance.urls.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.platform.AppPaths
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SingleInstanceHandOffTest {
    @Test
    fun `a second launch hands its vless link to the first instance and exits`() = runBlocking {
        val home = Files.createTempDirectory("incy-home").toFile()
        // Takes effect when the paths were not read yet; the second launch is pointed at the same cache dir below.
        System.setProperty("user.home", home.path)
        assertTrue(SingleInstance.tryAcquire(emptyArray()))
        // The collector starts before the child does, so it is already waiting when the link
        // arrives; first() ends after one URL, and the wait is capped at 60 s.
        val received = async(Dispatchers.IO) { withTimeout(60_000) { SingleInstance.urls.first() } }

        val link = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#test"
        val java = File(System.getProperty("java.home"), "bin/java").path
        val second = ProcessBuilder(
            java, "-Djava.awt.headless=true", "-Duser.home=${home.path}",
            "-cp", System.getProperty("java.class.path"), "llc.itdev.incy.MainKt", link,
        ).redirectErrorStream(true)
        // The child gets the parent of this process's resolved cache dir, so both processes
        // resolve the same directory.
        second.environment()["XDG_CACHE_HOME"] = AppPaths.cacheDir.parentFile.path
        val process = second.start()
        // The merged output is read to the end before waitFor, so the child cannot stall on a full
        // pipe, and it serves as the failure message.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output)
        assertEquals(0, process.exitValue(), output)

        assertEquals(link, received.await())
    }
}
