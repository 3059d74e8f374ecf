/*
 * Keeps one active log, incy.log, in the directory given to setLogDir, plus up to four history
 * files, incy_1.log to incy_4.log. Each write puts a timestamp and tag in front of every message
 * line, but first checks the 8 MiB size cap and empties the active log if it has grown past it.
 * startSession shifts the history files and seeds incy_1.log from the active log before starting
 * afresh. rotateIfNeeded, when given an age, also deletes stale history files. Nothing is logged
 * until setLogDir has run, because logFile stays null until then.
 */
package llc.itdev.incy.service

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent file logging to incy.log with rotated history files.
 *
 * All file operations are serialized by the object monitor, and failures to
 * write or rotate are silently dropped.
 */
object FileLogger {
    @Volatile
    private var logDir: File? = null

    /**
     * Rebuilt from logDir on each access, so it is null until setLogDir runs.
     */
    private val logFile: File?
        get() = logDir?.let { File(it, "incy.log") }

    @Synchronized
    fun setLogDir(directory: File) {
        logDir = directory
        directory.mkdirs()
        logFile?.createNewFile()
        // A null age applies only the size cap here, not age expiry.
        rotateIfNeeded(maxAgeMs = null)
    }

    @Synchronized
    fun write(tag: String, msg: String) {
        val file = logFile ?: return
        try {
            rotateIfNeeded(maxAgeMs = null)
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            // Each line of msg gets its own prefix with the same timestamp, so "a\nb" with tag NET
            // becomes two lines, both stamped with "[NET]".
            val text = msg.lineSequence().joinToString("\n") { line -> formatLine(timestamp, tag, line) }
            FileOutputStream(file, true).use { output ->
                output.write("$text\n".toByteArray(Charsets.UTF_8))
            }
        } catch (_: Throwable) { }
    }

    /**
     * Shifts incy_1.log...incy_3.log up by one (dropping incy_4.log), copies at
     * most 8 MiB of the current incy.log into incy_1.log, then truncates
     * incy.log and writes the session header.
     */
    @Synchronized
    fun startSession(header: String) {
        val file = logFile ?: return
        try {
            if (file.length() > 0L) {
                val oldest = File(file.parentFile, "incy_4.log")
                oldest.delete()
                for (index in 3 downTo 1) {
                    val source = File(file.parentFile, "incy_$index.log")
                    if (source.exists()) {
                        source.renameTo(File(file.parentFile, "incy_${index + 1}.log"))
                    }
                }
                val first = File(file.parentFile, "incy_1.log")
                file.inputStream().use { input ->
                    first.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        // Copies the first bytes of the file, up to MAX_BYTES, so a 10 MiB log
                        // yields an 8 MiB incy_1.log.
                        var remaining = minOf(file.length(), MAX_BYTES)
                        while (remaining > 0L) {
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            remaining -= read
                        }
                    }
                }
            }
            truncateLog()
            // This is a reentrant call under the same monitor, so the header becomes the first
            // entry of the emptied log.
            write("SESSION", header)
        } catch (_: Throwable) { }
    }

    /** Truncates the active log and deletes the rotated incy history files. */
    @Synchronized
    fun deleteRotatedLogs() {
        truncateLog()
        val directory = logDir ?: return
        for (index in 1..4) {
            File(directory, "incy_$index.log").delete()
        }
    }

    @Synchronized
    fun rotateIfNeeded(maxAgeMs: Long?) {
        val file = logFile ?: return
        try {
            if (maxAgeMs != null) {
                val cutoff = System.currentTimeMillis() - maxAgeMs
                val history = (1..4).map { File(file.parentFile, "incy_$it.log") }
                history.filter { rotated ->
                    rotated.isFile && rotated.lastModified() < cutoff
                }.forEach { it.delete() }
            }
            // Expiry uses the active file's last modification time and can only be true when an
            // age is given.
            val expired = maxAgeMs?.let { System.currentTimeMillis() - file.lastModified() > it } == true
            if (file.length() > MAX_BYTES || expired) {
                // The content is discarded rather than moved to history; only startSession
                // archives the active log.
                truncateLog()
                FileOutputStream(file, true).use { output ->
                    val text = "[INCY] Previous log window expired or reached the 8 MiB limit.\n"
                    output.write(text.toByteArray(Charsets.UTF_8))
                }
            }
        } catch (_: Throwable) { }
    }

    @Synchronized
    private fun truncateLog() {
        val file = logFile ?: return
        try {
            RandomAccessFile(file, "rw").use { handle -> handle.setLength(0L) }
        } catch (_: Throwable) { }
    }

    private fun formatLine(timestamp: String, tag: String, line: String): String {
        // Long lines are cut to 8,192 characters and the rest is dropped, not wrapped onto new
        // lines.
        val bounded = line.take(MAX_LINE_CHARS)
        return "$timestamp [$tag] $bounded"
    }

    private const val MAX_BYTES: Long = 8L * 1024L * 1024L
    private const val MAX_LINE_CHARS: Int = 8_192
}
