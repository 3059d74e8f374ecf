/*
 * Launches the kill-switch helper through a privilege escalator and captures its result.
 * runLinuxKillSwitchHelper resolves the helper and the escalator, and turns any failure into exit
 * code -1 with the message as output. runLinuxKillSwitchCommand sends the process output to temp
 * files, reads them back after it exits and always deletes them.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.XrayHelper
import java.io.FileInputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit

internal fun runLinuxKillSwitchHelper(args: List<String>): LinuxKillSwitchCommandResult {
    return try {
        val helper = XrayHelper.resolveLinuxHelper()
            ?: error("Linux helper unavailable; reinstall the application or retry helper installation")
        val escalator = EndpointResolver.resolveLinuxEscalator()
            ?: error(EndpointResolver.noEscalatorMessage())
        // The argv is the escalator's words, then the helper's absolute path, then the subcommand
        // and its arguments.
        runLinuxKillSwitchCommand(escalator + helper.absolutePath + args)
    } catch (error: Exception) {
        LinuxKillSwitchCommandResult(-1, error.message ?: "Helper launch failed")
    }
}

internal fun runLinuxKillSwitchCommand(
    command: List<String>,
    timeoutMillis: Long = 30_000
): LinuxKillSwitchCommandResult {
    val output = Files.createTempFile("incy-killswitch-", ".out").toFile()
    val error = Files.createTempFile("incy-killswitch-", ".err").toFile()
    try {
        val process = ProcessBuilder(command)
            .apply {
                // PATH is fixed to system directories, so tools are looked up the same way
                // whatever the user's environment holds.
                environment()["PATH"] =
                    "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }
            .redirectOutput(output)
            .redirectError(error)
            .start()
        try {
            val finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
            if (!finished) {
                // After a timeout the process is killed and given one second to exit; exitCode
                // stays null, so callers report a timeout.
                process.destroyForcibly()
                process.waitFor(1, TimeUnit.SECONDS)
            }
            return LinuxKillSwitchCommandResult(
                exitCode = if (finished) process.exitValue() else null,
                output = FileInputStream(output).use { String(it.readNBytes(4096), Charsets.UTF_8) },
                diagnostics = FileInputStream(error).use { String(it.readNBytes(4096), Charsets.UTF_8) }
            )
        } finally {
            if (process.isAlive) process.destroyForcibly()
        }
    } finally {
        output.delete()
        error.delete()
    }
}
