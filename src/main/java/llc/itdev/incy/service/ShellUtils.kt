/*
 * Helpers for comparing files byte by byte, quoting a value for a POSIX shell, and running a
 * command with a timeout. The command's combined output is captured through a temporary file,
 * which is always deleted before returning.
 */
package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

internal object ShellUtils {
    fun filesEqual(left: File, right: File): Boolean = runCatching {
        left.isFile && right.isFile && left.readBytes().contentEquals(right.readBytes())
    }.getOrDefault(false)

    /**
     * Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
     * becomes 'it'\''s'.
     */
    fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"

    data class CommandResult(
        val exitCode: Int?,
        val output: String,
    )

    fun runCommand(command: List<String>, timeoutMs: Long): CommandResult {
        val captureFile = Files.createTempFile("incy-helper-command-", ".log").toFile()
        try {
            // Stderr is merged into stdout, and both go to the capture file instead of a pipe.
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(captureFile)
                .start()
            try {
                val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
                if (!finished) {
                    process.destroyForcibly()
                    process.waitFor(1L, TimeUnit.SECONDS)
                }
                // exitCode is null on timeout. Output holds at most the first 4096 bytes decoded
                // as UTF-8, so a multibyte character at the cut may be damaged.
                return CommandResult(
                    exitCode = if (finished) process.exitValue() else null,
                    output = captureFile.inputStream().use { input ->
                        String(input.readNBytes(4096), Charsets.UTF_8)
                    },
                )
            } finally {
                // Make sure the process does not outlive this call.
                if (process.isAlive) process.destroyForcibly()
            }
        } finally {
            captureFile.delete()
        }
    }
}
