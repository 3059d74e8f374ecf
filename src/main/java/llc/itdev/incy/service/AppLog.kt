package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Log backend behind AppLogger: drops messages below the chosen level and writes the rest to the
 * log file (FileLogger). The level is the "log level" setting; set it with [setLevel] at start and
 * whenever the user changes it.
 */
object AppLog {
    /** Ordered from "log nothing" to "log everything"; [value] is the stored setting. */
    enum class LogLevel(val value: String) {
        NONE("none"),
        ERROR("error"),
        WARNING("warning"),
        INFO("info"),
        DEBUG("debug");

        val label: String get() = value

        /**
         * Matching ignores case and surrounding spaces, and "warn" is accepted for WARNING; "Debug
         * " gives DEBUG and "verbose" gives ERROR.
         */
        companion object {
            /** Unknown or empty text gives ERROR, the setting's default. */
            fun parse(value: String?): LogLevel =
                entries.firstOrNull { it.value.equals(value?.trim(), ignoreCase = true) }
                    ?: if (value?.trim().equals("warn", ignoreCase = true)) WARNING else ERROR
        }
    }

    /**
     * Volatile, so a level set by setLevel is seen by logging threads without a lock.
     */
    @Volatile
    var level: LogLevel = LogLevel.ERROR
        private set

    /** Maximum age of the log in seconds; null keeps it until it reaches the size limit. */
    val retention: StateFlow<Long?> = MutableStateFlow(null)

    fun setLevel(level: LogLevel) {
        this.level = level
    }

    fun log(level: LogLevel, msg: String, source: String) {
        // The level is read once, so a concurrent change cannot split one decision.
        val current = this.level
        // Lower ordinals are more severe. At WARNING (2), ERROR (1) and WARNING pass and INFO (3)
        // is dropped. At NONE (0), everything is dropped, and NONE messages are never written.
        if (level == LogLevel.NONE || level.ordinal > current.ordinal) return
        FileLogger.write(source, "${level.name} $msg")
    }

    /** Empties the app log and the helper log and deletes the rotated app logs. */
    fun clear() {
        AppLogger.clearLog()
        FileLogger.deleteRotatedLogs()
    }
}
