/*
 * Tests PerAppRules. The transfer text round-trips the rules and only those labels whose rule is
 * listed, plain text splits into trimmed lines with no repeats, and matches lowercases and turns
 * slashes into backslashes only on Windows.
 */
package llc.itdev.incy.domain.model

import kotlin.test.Test
import kotlin.test.assertEquals

class PerAppRulesTest {
    @Test
    fun transferRoundTripsRulesAndTheirLabels() {
        val text = PerAppRules.buildRuleTransfer(listOf("/usr/bin/firefox", "curl"), mapOf("curl" to "cURL", "gone" to "x"))
        val parsed = PerAppRules.parse(text)
        assertEquals(listOf("/usr/bin/firefox", "curl"), parsed.rules)
        // gone has no rule in the list, so its label is dropped.
        assertEquals(mapOf("curl" to "cURL"), parsed.labels)
    }

    @Test
    fun plainTextIsOneRulePerLine() {
        // The leading space is trimmed, the blank line skipped and the repeated a.exe kept once.
        assertEquals(listOf("a.exe", "b.exe"), PerAppRules.parse(" a.exe\n\nb.exe\na.exe\n").rules)
    }

    @Test
    fun windowsPathsMatchCaseInsensitively() {
        assertEquals("c:\\apps\\x.exe", PerAppRules.matches("C:/Apps/X.exe", isWindows = true))
        assertEquals("/opt/X", PerAppRules.matches("/opt/X", isWindows = false))
    }
}
