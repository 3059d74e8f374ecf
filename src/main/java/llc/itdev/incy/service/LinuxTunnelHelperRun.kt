/*
 * Runs a privileged Linux helper binary through an escalator command and reports the outcome as a
 * Result. run checks that the platform is Linux and that the app is not elevated, then resolves
 * the helper path and the escalator prefix. It starts the process with a fixed PATH and drains
 * both output streams on separate futures while waiting up to 120 seconds. Exit code 0 yields the
 * captured stdout; any other code yields a failure carrying the first argument and the stderr
 * tail.
 */
package llc.itdev.incy.service

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.EndpointResolver

internal class LinuxTunnelHelperRun(
    private val arguments: List<String>,
) {
    suspend fun run(scope: CoroutineScope): Result<String> {
        return try {
            if (!OsDetector.isLinux) error("Linux tunnel helper is unavailable on this platform")
            // INCY itself must not run as root: the helper obtains its privileges through the escalator.
            if (EndpointResolver.isElevated()) {
                error(
                    "INCY запущен от имени root (через sudo или pkexec). " +
                        "Закройте приложение и запустите его обычным пользователем: " +
                        "для туннеля системный модуль INCY сам получает нужные права, " +
                        "запуск всего приложения от root не требуется.",
                )
            }
            val helper = XrayHelper.resolveLinuxHelper() ?: return Result.failure(
                Exception("Install the matching INCY DEB, RPM or Arch package to use Linux TUN."),
            )
            val base = EndpointResolver.resolveLinuxEscalator() ?: return Result.failure(
                Exception(EndpointResolver.noEscalatorMessage()),
            )
            // The command line is the escalator prefix, then the helper's absolute path, then the
            // caller's arguments, so the escalator runs the helper with them; for example, prefix
            // [esc] and arguments [up] give [esc, /path/helper, up].
            val argv = base + helper.absolutePath + arguments
            val process = ProcessBuilder(argv).apply {
                environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }.redirectErrorStream(false).start()
            // Both pipes are read concurrently before waiting, so a helper that fills one pipe's
            // buffer cannot stall while waitFor blocks.
            val stdoutFuture = CompletableFuture.supplyAsync { readStdout(process) }
            val stderrFuture = CompletableFuture.supplyAsync { readStderr(process) }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return Result.failure(Exception("Helper timed out (120s)"))
            }
            val code = process.exitValue()
            // The process has already exited, so the readers should finish soon; the 2-second
            // bound keeps a stuck read from blocking and falls back to an empty string.
            val stdout = runCatching { stdoutFuture.get(2, TimeUnit.SECONDS) }.getOrDefault("")
            val stderr = runCatching { stderrFuture.get(2, TimeUnit.SECONDS) }.getOrDefault("")
            // Only the last 500 characters of stderr go into the message, and the first argument
            // (or ? when there are none) names the failed command.
            when (code) {
                0 -> Result.success(stdout)
                else -> Result.failure(
                    Exception("Helper exit $code (${arguments.firstOrNull() ?: "?"}): ${stderr.takeLast(STDERR_TAIL_MAX_CHARS)}"),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than turned into a failure Result, so it still
            // propagates to the caller.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Reads the whole stream as UTF-8 until the process closes it; any read error yields an empty
     * string instead of failing the future.
     */
    private fun readStdout(process: Process): String = runCatching {
        BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), IO_BUFFER_BYTES)
            .readText()
    }.getOrDefault("")

    private fun readStderr(process: Process): String = runCatching {
        BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8), IO_BUFFER_BYTES)
            .readText()
    }.getOrDefault("")

    private companion object {
        const val STDERR_TAIL_MAX_CHARS = 500
        const val IO_BUFFER_BYTES = 8192
    }
}
