/*
 * Holds a command's exit code and output; runFirewallCommand uses -1 for a timeout or failure.
 */
package llc.itdev.incy.platform

public data class FirewallCommandResult(
    val exitCode: Int,
    val output: String,
)
