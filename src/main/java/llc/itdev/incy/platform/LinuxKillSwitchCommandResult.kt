/*
 * Holds one helper run's exit code (null on timeout), stdout and stderr.
 */
package llc.itdev.incy.platform

data class LinuxKillSwitchCommandResult(
    val exitCode: Int?,
    val output: String,
    val diagnostics: String = ""
)
