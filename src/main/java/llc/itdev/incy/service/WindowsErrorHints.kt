/*
 * Maps error text from a failed core start to a hint. Three case-insensitive patterns are tried in
 * list order.
 */
package llc.itdev.incy.service

/** User-facing hints for common Windows core start failures. */
object WindowsErrorHints {
    class Hint(val message: String)

    private val hints = listOf(
        Regex("access is denied|error 5\\b", RegexOption.IGNORE_CASE) to
            Hint("Windows denied access. Run INCY as administrator or reinstall the INCY Tunnel service."),
        Regex("wintun", RegexOption.IGNORE_CASE) to
            Hint("The Wintun adapter could not be created. Reinstall INCY and restart Windows."),
        Regex("only one usage of each socket address|address already in use", RegexOption.IGNORE_CASE) to
            Hint("The local proxy port is in use by another program. Change the SOCKS port in Settings."),
    )

    /**
     * A pattern may match anywhere in the text, and the first match wins. For example, text
     * containing both "Access is denied" and "wintun" gets the access hint. Null means no pattern
     * matched.
     */
    fun match(text: String): Hint? = hints.firstOrNull { it.first.containsMatchIn(text) }?.second
}
