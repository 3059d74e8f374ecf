/*
 * Writes a small mixed log to a temp file, reads it with OutboundLogParser and checks the entry
 * count, distinct ids, filtering by query and category, and that a null file yields no entries.
 */
package llc.itdev.incy.util

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class OutboundLogParserTest {
    @Test
    fun `entries are read from a log file and filtered by text and category`() {
        val file = Files.createTempFile("incy", ".log").toFile()
        file.writeText(
            """
            2026-01-01 10:00:00.000 [APP] INFO [Main] window opened
            2026/01/01 10:00:01 [Info] [CORE] core started
            2026/01/01 10:00:02 from 127.0.0.1:5000 accepted tcp:example.com:443 [socks -> proxy]

            2026/01/01 10:00:03 from 127.0.0.1:5001 accepted tcp:other.org:443 [socks -> direct]
            """.trimIndent() + "\n"
        )
        val entries = OutboundLogParser.readEntries(file)
        // The blank line is skipped, so the four non-blank lines give four entries.
        assertEquals(4, entries.size)
        assertEquals(entries.size, entries.map { it.id }.toSet().size)

        fun texts(query: String, category: LogCategory) =
            OutboundLogParser.filterEntries(entries, query, category).map { it.text.substringAfterLast(' ') }

        assertEquals(4, texts("", LogCategory.ALL).size)
        assertEquals(listOf("started"), texts("", LogCategory.CORE))
        // Only the two "accepted" connection lines count as NETWORK.
        assertEquals(2, texts("", LogCategory.NETWORK).size)
        // The query "EXAMPLE.com" finds "example.com", so text matching ignores case.
        assertEquals(1, texts("EXAMPLE.com", LogCategory.NETWORK).size)
        assertEquals(0, texts("example.com", LogCategory.CORE).size)
        assertEquals(emptyList(), OutboundLogParser.readEntries(null))
        file.delete()
    }
}
