/*
 * Runs a command with stdout and stderr merged into a temporary file, then returns its exit code
 * and the tail of the output. It catches any Exception and returns it as a result with exit code
 * -1, so callers only need to inspect the returned value.
 */
package llc.itdev.incy.platform

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

public fun runFirewallCommand(
    command: List<String>,
    timeoutMs: Long = 15_000,
): FirewallCommandResult {
    var output: File? = null
    var process: Process? = null
    return try {
        output = File.createTempFile("incy-firewall-", ".log")
        process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(output)
            .start()
        // After a timeout the process is killed, and the code waits up to one second for it to
        // exit.
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            process.waitFor(1, TimeUnit.SECONDS)
            FirewallCommandResult(-1, "firewall command timed out")
        } else {
            val text = RandomAccessFile(output, "r").use { file ->
                val limit = minOf(file.length(), 16_384L).toInt()
                file.seek(file.length() - limit)
                ByteArray(limit).also(file::readFully).toString(Charsets.UTF_8)
            }
            FirewallCommandResult(process.exitValue(), text)
        }
    } catch (exception: Exception) {
        // Failures share exit code -1 with timeouts, so only the message tells them apart.
        FirewallCommandResult(-1, exception.message ?: "firewall command failed")
    } finally {
        process?.takeIf(Process::isAlive)?.destroyForcibly()
        output?.delete()
    }
}
