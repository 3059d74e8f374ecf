package llc.itdev.incy.service

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector

/**
 * Funnels app log calls into AppLog and, on Linux, copies new lines from the helper's log file
 * into FileLogger under the CORE/HELPER tag.
 */
object AppLogger {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    @Volatile private var maintenanceRunning = false
    private val lock = Any()
    /**
     * Follows XrayHelper.logFile; rotateIfNeeded swaps this file and its reader when that path
     * changes.
     */
    private var logFile: File = XrayHelper.logFile
    private var buffer = TailReader(logFile)

    fun startSession() {
        FileLogger.setLogDir(AppPaths.cacheDir)

        info("AppLogger", "--- Log session started ---")
        // Only the first call starts the loop; nothing in this object ever clears the flag.
        if (!maintenanceRunning) {
            maintenanceRunning = true
            Thread(::maintenanceLoop, "incy-log-maintenance").apply { isDaemon = true }.start()
        }
    }

    private fun maintenanceLoop() {
        while (maintenanceRunning) {
            // A failed pass is swallowed so the loop keeps running every 2 seconds.
            runCatching(::maintainOnce)
            try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
        }
    }

    private fun maintainOnce() {
        if (OsDetector.isLinux) synchronized(lock) {
            rotateIfNeeded()
            buffer.readNewLines().forEach { FileLogger.write("CORE/HELPER", it) }
            // Truncate the log once it grows past 8 MiB.
            if (logFile.length() > 8_388_608L) {
                RandomAccessFile(logFile, "rw").use { it.setLength(0) }
                buffer.reset()
            }
        }
        // Retention is in seconds; 30 becomes 30000 ms, and a null retention passes null through.
        FileLogger.rotateIfNeeded(AppLog.retention.value?.let { it * 1_000L })
    }

    fun debug(tag: String, msg: String) = log("D", tag, msg)
    fun info(tag: String, msg: String) = log("I", tag, msg)
    fun warn(tag: String, msg: String) = log("W", tag, msg)
    fun error(tag: String, msg: String) = log("E", tag, msg)
    fun errorWithCause(tag: String, msg: String, t: Throwable) = error(tag, "$msg: ${t.message}")
    fun w(tag: String, msg: String) = warn(tag, msg)
    fun e(tag: String, msg: String) = error(tag, msg)

    /** Starts a new connection session in the log file (the previous one moves to incy_1.log). */
    fun beginSession(label: String) = FileLogger.startSession(label)
    fun setSessionLabel(label: String) = beginSession(label)

    private fun log(level: String, tag: String, msg: String) {
        AppLog.log(
            when (level) {
                "D" -> AppLog.LogLevel.DEBUG
                "W" -> AppLog.LogLevel.WARNING
                "E" -> AppLog.LogLevel.ERROR
                else -> AppLog.LogLevel.INFO
            }, "[$tag] $msg", "APP",
        )
    }

    @JvmStatic
    fun writeLine(message: String) {
        // Draining before logging keeps pending helper lines ahead of this message in the
        // FileLogger output.
        synchronized(lock) {
            if (OsDetector.isLinux) {
                rotateIfNeeded()
                drainPendingLines()
            }
            FileLogger.write("APP", message)
        }
    }

    // One read pass per 64 KiB of the current log, with the size capped at 8 MiB.
    private fun drainPendingLines() {
        // An 8 MiB file gives 8388608 / 65536 + 1 = 129 passes; an empty file still gets one.
        val chunks = (logFile.length().coerceAtMost(8_388_608L) / 65_536L + 1)
            .toInt()
        repeat(chunks) { runCatching { buffer.readNewLines().forEach { FileLogger.write("CORE/HELPER", it) } } }
    }

    private fun rotateIfNeeded() {
        val target = XrayHelper.logFile
        if (logFile != target) {
            // Lines still unread in the old file are copied before the reader moves to the new
            // path.
            drainPendingLines()
            logFile = target
            buffer = TailReader(target)
        }
    }

    @JvmStatic
    fun clearLog() = synchronized(lock) {
        rotateIfNeeded()
        logFile.parentFile?.mkdirs()
        logFile.writeText("")
        buffer.reset()
    }
}
