package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Per-app proxy rules: the key a program is stored under, and the clipboard transfer format. */
object PerAppRules {
    /**
     * Both fields default, so "{}" decodes to an empty transfer.
     */
    @Serializable
    data class RuleTransfer(
        val rules: List<String> = emptyList(),
        val labels: Map<String, String> = emptyMap(),
    )

    /**
     * Unknown keys are skipped so transfers carrying extra fields still read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The key a rule for [path] is stored under: Windows paths compare case-insensitively. */
    fun matches(path: String, isWindows: Boolean): String =
        if (isWindows) path.replace('/', '\\').lowercase() else path

    /** Reads a transfer built by [buildRuleTransfer], or plain text with one rule per line. */
    fun parse(text: String): RuleTransfer {
        val trimmed = text.trim()
        // Only text starting with "{" is tried as JSON.
        if (trimmed.startsWith("{")) {
            // Success returns at once; malformed JSON falls through and is read line by line.
            runCatching { return json.decodeFromString(RuleTransfer.serializer(), trimmed) }
        }
        // E.g. " a\n\nb\na " gives [a, b]: lines trimmed, blanks dropped, first occurrence kept.
        return RuleTransfer(rules = trimmed.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct())
    }

    /**
     * Labels whose key is not in items are left out.
     */
    fun buildRuleTransfer(items: List<String>, labels: Map<String, String>): String =
        json.encodeToString(
            RuleTransfer.serializer(),
            RuleTransfer(items, labels.filterKeys { it in items }),
        )
}
