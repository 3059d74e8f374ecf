package llc.itdev.incy.util

import java.io.File

/** One line of a log file; [id] is its line number in the file, used as the list key. */
data class LogEntry(val id: Long, val text: String)

/** Filter chips of the log viewer. */
enum class LogCategory {
    ALL,
    /** Lines of the core and the tunnel helper. */
    CORE,
    /** Connection lines: accepted/rejected requests and their routes. */
    NETWORK;

    fun matches(line: String): Boolean = when (this) {
        ALL -> true
        CORE -> coreMarkers.any { line.contains(it, ignoreCase = true) }
        NETWORK -> networkMarkers.any { line.contains(it, ignoreCase = true) }
    }

    private companion object {
        val coreMarkers = listOf("[CORE", "[Xray", "[XrayProc", "[Info]", "[Warning]", "[Error]", "[Debug]")
        /**
         * Spaces around accepted, rejected and -> keep these words from matching inside longer
         * words.
         */
        val networkMarkers = listOf(" accepted ", " rejected ", " -> ", "[PING]", "tcp:", "udp:")
    }
}

/** Reads log files into entries for the log viewer and filters them. */
object OutboundLogParser {
    /** Only the newest lines of a file are shown. */
    private const val MAX_ENTRIES = 5_000

    fun readEntries(file: File?): List<LogEntry> {
        if (file == null || !file.isFile) return emptyList()
        // Any read or decoding failure gives an empty list instead of an exception.
        return runCatching {
            val lines = file.readLines(Charsets.UTF_8)
            val first = (lines.size - MAX_ENTRIES).coerceAtLeast(0)
            (first until lines.size).mapNotNull { i ->
                lines[i].takeIf { it.isNotBlank() }?.let { LogEntry(i.toLong(), it) }
            }
        }.getOrDefault(emptyList())
    }

    /** Entries of [category] whose text contains [query] (ignoring case); a blank query matches all. */
    fun filterEntries(entries: List<LogEntry>, query: String, category: LogCategory): List<LogEntry> {
        // Surrounding spaces are dropped, so a query of only spaces matches every entry.
        val q = query.trim()
        return entries.filter { entry ->
            category.matches(entry.text) && (q.isEmpty() || entry.text.contains(q, ignoreCase = true))
        }
    }
}
