/*
 * Installs and removes Linux firewall kill-switch rules through a privileged helper, and tracks
 * whether cleanup may still be owed. Every public method is synchronized and sends one subcommand
 * through the injected command function. runHelper turns a nonzero or timed-out exit into an
 * exception and returns the trimmed output as a status word. cleanupPending and the journal file
 * together mark that rules may exist, and releaseIfNeeded calls the helper only when one of them
 * does. When not on Linux, the methods return success or false without running anything.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.io.File

class LinuxKillSwitch(
    private val onLinux: Boolean = OsDetector.isLinux,
    private val journalPresent: () -> Boolean = { File(JOURNAL_PATH).exists() },
    private val command: (List<String>) -> LinuxKillSwitchCommandResult = ::runLinuxKillSwitchHelper
) : KillSwitch {

    @Volatile
    private var cleanupPending = false

    @Synchronized
    override fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String>,
        tunSubnets: List<String>
    ): Result<Unit> {
        if (!onLinux) return Result.success(Unit)
        // The flag is set before the helper runs, so a failed or partial install is still marked
        // for cleanup.
        cleanupPending = true
        return runCatching {
            // A null or blank IP is sent as "-" to keep argument positions fixed. For example,
            // (null, 443, true, [a, a]) sends killswitch-engage - 443 true a.
            val target = serverIp?.takeIf(String::isNotBlank) ?: "-"
            val fixedArgs = listOf(
                "killswitch-engage",
                target,
                serverPort.toString(),
                allowLan.toString()
            )
            if (runHelper(fixedArgs + dnsServers.distinct()) != "engaged") {
                throw IllegalStateException("Kill switch helper did not confirm installation")
            }
            AppLogger.info(
                TAG,
                "Kill switch engaged (server=$serverIp:$serverPort, lan=$allowLan, dns=${dnsServers.size})"
            )
        }.onFailure { engageFailure ->
            AppLogger.error(TAG, "engage failed: ${engageFailure.message}")
            // Rules are rolled back on failure, and any rollback error is attached as suppressed
            // to the original failure, which stays the returned result.
            release().onFailure(engageFailure::addSuppressed)
        }
    }

    @Synchronized
    override fun release(): Result<Unit> = reset().map { }

    @Synchronized
    override fun reset(): Result<Boolean> {
        return releaseWithCommand("killswitch-release")
    }

    @Synchronized
    internal fun recoverBeforeConnect(): Result<Unit> {
        return releaseWithCommand("killswitch-recover").map { }
    }

    private fun releaseWithCommand(subcommand: String): Result<Boolean> {
        if (!onLinux) return Result.success(false)
        // The earlier state is captured before the flag is forced true, so the result can tell
        // whether rules were already expected.
        val previouslyPending = cleanupPending || journalPresent()
        cleanupPending = true
        return runCatching {
            val status = runHelper(listOf(subcommand))
            // For recover, an unavailable status with nothing pending and no journal means there
            // is nothing to clean, so it returns false instead of failing.
            if (subcommand == "killswitch-recover" && status == "unavailable" &&
                !previouslyPending && !journalPresent()
            ) {
                cleanupPending = false
                AppLogger.warn(TAG, "iptables is not installed; skipped optional legacy Kill Switch inspection")
                return@runCatching false
            }
            if (status != "released" && status != "absent") {
                throw IllegalStateException("Kill switch helper did not confirm cleanup")
            }
            // A leftover journal counts as failure and leaves cleanupPending true, so a later
            // releaseIfNeeded tries again.
            if (journalPresent()) {
                throw IllegalStateException("Kill switch recovery journal remains after cleanup")
            }
            cleanupPending = false
            // For example, absent with nothing pending gives false, while absent with a leftover
            // journal gives true.
            val hadRules = status == "released" || previouslyPending
            if (hadRules) AppLogger.info(TAG, "Kill switch released")
            hadRules
        }.onFailure { error ->
            AppLogger.error(TAG, "release failed: ${error.message}")
        }
    }

    @Synchronized
    override fun releaseIfNeeded(): Result<Boolean> {
        if (!onLinux || (!cleanupPending && !journalPresent())) return Result.success(false)
        return reset()
    }

    @Synchronized
    override fun isEngaged(): Boolean {
        if (!onLinux) return false
        val status = runHelper(listOf("killswitch-status"))
        // Unlike the other methods, this one throws rather than returning a Result, both here and
        // when runHelper fails.
        check(status == "engaged" || status == "released") { "Unexpected kill switch status: $status" }
        cleanupPending = status == "engaged" || journalPresent()
        return cleanupPending
    }

    private fun runHelper(args: List<String>): String {
        val result = command(args)
        if (result.exitCode != 0) {
            error(
                "Linux kill switch helper ${args.first()} failed " +
                    "(exit ${result.exitCode ?: "timeout"}): ${(result.diagnostics + result.output).take(500)}"
            )
        }
        return result.output.trim()
    }

    companion object {
        private const val TAG = "LinuxKillSw"
        const val JOURNAL_PATH = "/var/lib/incy/killswitch.pending"
    }
}
