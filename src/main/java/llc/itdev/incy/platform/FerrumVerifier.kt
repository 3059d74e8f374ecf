/*
 * Confirms that a bundled executable answers "--identify" with the expected worker marker before
 * it is used, and remembers each binary that passed. The cache key is built from the executable's
 * canonical path, size and modification time plus those of every dll, so or dylib in the same
 * folder. On a cache miss the file is made executable, run with stdout and stderr merged into a
 * temporary log, and judged from its exit code and log. Any failure throws IllegalStateException
 * from check, and nothing is cached.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

public object FerrumVerifier {
    /**
     * The set is shared across threads, but two first calls with the same key can both run the
     * process.
     */
    private val verified: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    public fun requireCompatible(file: File, timeoutMs: Long = 10_000): Unit {
        val dir = file.parentFile
        // The cache key covers the executable and the native libraries next to it.
        val libraries = dir.listFiles()
            .orEmpty()
            .filter { it.extension in setOf("dll", "so", "dylib") }
            .sortedBy { it.name }
            .joinToString { "${it.name}:${it.length()}:${it.lastModified()}" }
        // If the executable or any sibling library changes size or timestamp, the key changes and
        // the check runs again.
        val key = "${file.canonicalPath}:${file.length()}:${file.lastModified()}:$libraries"
        if (key in verified) return
        check(WorkerBinaryLocator.ensureExecutable(file)) { "Bundled Ferrum is not executable" }
        val output = File.createTempFile("ferrum-version-", ".log")
        var process: Process? = null
        try {
            process = ProcessBuilder(file.absolutePath, "--identify")
                .redirectErrorStream(true)
                .redirectOutput(output)
                .start()
            // A timeout of zero or less is raised to 1 ms. On timeout, the finally block kills the
            // process.
            check(process.waitFor(timeoutMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)) {
                "Ferrum version check timed out"
            }
            val startup = output.inputStream().use {
                // Only the first 8,192 bytes are read, so a marker printed later is not seen.
                it.readNBytes(8_192).toString(Charsets.UTF_8)
            }
            val compatible = process.exitValue() == 0 &&
                startup.lineSequence().any { it.startsWith("INCY-WORKER/1 Ferrum") }
            check(compatible) {
                "The bundled executable is not Ferrum. Reinstall the complete application package."
            }
            // The key is added only after every check passes, so a failed binary is checked again
            // on the next call.
            verified.add(key)
        } finally {
            process?.takeIf(Process::isAlive)?.destroyForcibly()
            output.delete()
        }
    }
}
