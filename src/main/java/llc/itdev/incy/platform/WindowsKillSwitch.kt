/*
 * Turns Windows Firewall into a kill switch by running netsh through the injected command runner.
 * engage first clears any rules it already owns and checks that every profile uses
 * block-inbound/allow-outbound defaults. It then adds named outbound allow rules, and only after
 * that switches all profiles to block outbound. release reverts the policy when one of two anchor
 * rules still exists, then deletes the owned rules and re-checks each one. Off Windows, engage and
 * release succeed without doing anything and isEngaged reports false.
 */
package llc.itdev.incy.platform

import java.io.File
import llc.itdev.incy.service.AppLogger

/**
 * Windows kill switch using Windows Firewall rules by shelling out to `netsh`.
 *
 * Strategy:
 *   1. Verify that the firewall defaults are the standard ones.
 *   2. Add explicit allow rules for loopback, LAN, TUN, this executable, the VPN server and DNS.
 *   3. Set default outbound policy to blocked on all profiles.
 *   4. On release, revert default outbound policy and delete our rules.
 */
class WindowsKillSwitch(
    private val onWindows: Boolean = OsDetector.isWindows,
    private val commandRunner: (List<String>) -> FirewallCommandResult = { command ->
        windowsFirewallCommand(command)
    },
) : KillSwitch {

    companion object {
        private const val TAG = "WinKillSw"
        /**
         * The shared prefix keeps owned rule names distinct, because ruleExists matches a name as
         * a case-insensitive substring of the netsh output.
         */
        private const val RULE_PREFIX = "IncyKillSwitch_"
        private const val RULE_BLOCK_ALL = "${RULE_PREFIX}Block_All"
        private const val RULE_ALLOW_LOOPBACK = "${RULE_PREFIX}Allow_Loopback"
        private const val RULE_ALLOW_LAN = "${RULE_PREFIX}Allow_LAN"
        private const val RULE_ALLOW_VPN = "${RULE_PREFIX}Allow_VPN"
        private const val RULE_ALLOW_DNS = "${RULE_PREFIX}Allow_DNS"
        private const val RULE_ALLOW_TUN = "${RULE_PREFIX}Allow_TUN"
        /** Allows egress from the addresses assigned to TUN interfaces. */
        private const val RULE_ALLOW_TUN_OUT = "${RULE_PREFIX}Allow_TunOut"
        /** Only executable allowed to carry ordinary outbound traffic. */
        private const val RULE_ALLOW_APP = "${RULE_PREFIX}Allow_App"

        /**
         * RFC 1918 private ranges plus link-local, passed to netsh as one comma-separated remoteip
         * list.
         */
        private const val LAN_RANGES = "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16"
        /**
         * Serves as the remote range of the TUN rule and as the fallback local range of the
         * TUN-out rule.
         */
        private const val TUN_RANGE = "198.18.0.0/15"
    }

    // Detection and removal iterate only this list, including the _TCP and _UDP variants of the
    // VPN rule, so a new rule name left out here would never be found or deleted.
    private val ownedRuleNames: List<String> = listOf(
        RULE_BLOCK_ALL,
        RULE_ALLOW_LOOPBACK,
        RULE_ALLOW_LAN,
        RULE_ALLOW_TUN,
        RULE_ALLOW_TUN_OUT,
        RULE_ALLOW_APP,
        RULE_ALLOW_VPN + "_TCP",
        RULE_ALLOW_VPN + "_UDP",
        RULE_ALLOW_DNS,
    )

    // Holds the instance monitor, which release shares; the nested release call inside engage
    // re-enters it on the same thread.
    @Synchronized
    override fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String>,
        tunSubnets: List<String>,
    ): Result<Unit> {
        if (!onWindows) return Result.success(Unit)

        // These flags record how far engage got, so the catch block undoes only the completed
        // steps; rulesAdded is set before the first add so that a partly built rule set is removed
        // as well.
        var rulesAdded = false
        var policyChanged = false
        return try {

            // Leftover rules from an earlier engage are released first; if that fails, getOrThrow
            // fails engage before any rule is touched.
            if (hasOwnedRules()) {
                release().getOrThrow()
            }

            // Throws when the defaults can't be read or aren't standard; rulesAdded is still false
            // then, so the catch removes nothing.
            requireStandardDefaults()
            rulesAdded = true

            // Loopback
            addAllowRule(RULE_ALLOW_LOOPBACK, remoteIp = "127.0.0.0/8")

            // LAN
            if (allowLan) {
                addAllowRule(RULE_ALLOW_LAN, remoteIp = LAN_RANGES)
            }

            // TUN device traffic (all protocols)
            addAllowRule(RULE_ALLOW_TUN, remoteIp = TUN_RANGE)

            // Egress from the TUN interface addresses: the detected
            // tunSubnets, or the default TUN range when none are given.
            // Not restricted by protocol.
            val tunOutSubnets = tunSubnets.filter { it.isNotBlank() }
                .ifEmpty { listOf(TUN_RANGE) }
            addAllowRule(RULE_ALLOW_TUN_OUT, localIp = tunOutSubnets.joinToString(","))

            // Host applications must not be allowed by port alone. Allow
            // ordinary egress from the one known executable only; other
            // processes then simply have no matching allow rule.
            val appPath = currentExecutablePath()
            if (appPath != null) {
                addAllowRule(RULE_ALLOW_APP, program = appPath)
            } else {
                AppLogger.warn(TAG, "own executable path unknown — no per-app allow rule")
            }

            // VPN server
            if (!serverIp.isNullOrBlank()) {
                val remoteSpec = if (':' in serverIp) "$serverIp/128" else "$serverIp/32"
                addAllowRule(
                    name = RULE_ALLOW_VPN + "_TCP",
                    remoteIp = remoteSpec,
                    remotePort = serverPort.toString(),
                    protocol = "TCP"
                )
                addAllowRule(
                    name = RULE_ALLOW_VPN + "_UDP",
                    remoteIp = remoteSpec,
                    remotePort = serverPort.toString(),
                    protocol = "UDP"
                )
            }

            // DNS
            if (dnsServers.isNotEmpty()) {
                // Only UDP port 53 to the listed resolvers is allowed; DNS over TCP gets no rule
                // from this step.
                addAllowRule(
                    name = RULE_ALLOW_DNS,
                    remoteIp = dnsServers.joinToString(","),
                    remotePort = "53",
                    protocol = "UDP"
                )
            }

            // Final step: block all outbound
            policyChanged = true
            // Blocking comes last so that every allow rule exists before outbound traffic stops; a
            // throw before this point leaves the policy unchanged.
            setOutboundPolicy(block = true)

            AppLogger.info(TAG, "Kill switch engaged (server=$serverIp:$serverPort, lan=$allowLan, dns=${dnsServers.size})")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.error(TAG, "engage failed: ${e.message}")
            // Rules are deleted only if the block policy was never set or was reverted; otherwise
            // they stay, so the host is not left with outbound blocked and no allow rules.
            var rollbackComplete = !policyChanged
            if (policyChanged) {
                try {
                    setOutboundPolicy(block = false)
                    rollbackComplete = true
                } catch (rollbackError: Exception) {
                    // Rollback errors are attached to the original exception, which is still the
                    // one returned as the failure.
                    e.addSuppressed(rollbackError)
                }
            }
            if (rulesAdded && rollbackComplete) {
                try {
                    removeAllRules()
                } catch (rollbackError: Exception) {
                    e.addSuppressed(rollbackError)
                }
            }
            Result.failure(e)
        }
    }

    @Synchronized
    override fun release(): Result<Unit> {
        if (!onWindows) return Result.success(Unit)

        return try {
            // With no owned rule present, release returns success without reading or changing the
            // policy, so an outbound block set by someone else is left alone.
            if (!hasOwnedRules()) {
                return Result.success(Unit)
            }

            // The policy is reverted only while the TUN or app rule still exists and outbound is
            // currently blocked; the rules are removed in either case.
            val anchorsExist = ruleExists(RULE_ALLOW_TUN) || ruleExists(RULE_ALLOW_APP)
            if (anchorsExist && isOutboundBlocked()) {
                setOutboundPolicy(block = false)
            }
            // Any rule that survives deletion makes this throw, which becomes a failure result
            // even though the policy may already have been reverted.
            removeAllRules()
            AppLogger.info(TAG, "Kill switch released")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.error(TAG, "release failed: ${e.message}")
            Result.failure(e)
        }
    }

    // Reports engaged as soon as any owned rule exists, whatever the outbound policy is; a netsh
    // error counts as not engaged.
    override fun isEngaged(): Boolean {
        if (!onWindows) return false
        return try {
            hasOwnedRules()
        } catch (_: Exception) {
            false
        }
    }

    // ---- netsh helpers ----

    private fun addAllowRule(
        name: String,
        remoteIp: String? = null,
        localIp: String? = null,
        remotePort: String? = null,
        protocol: String? = null,
        program: String? = null,
    ) {
        // Every rule is outbound, enabled and allow; each non-null filter adds one key=value
        // argument, and a null filter leaves that key out entirely.
        val args = mutableListOf("advfirewall", "firewall", "add", "rule",
            "name=$name", "dir=out", "action=allow", "enable=yes")
        remoteIp?.let { args += "remoteip=$it" }
        localIp?.let { args += "localip=$it" }
        remotePort?.let { args += "remoteport=$it" }
        protocol?.let { args += "protocol=$it" }
        program?.let { args += "program=$it" }

        val res = runNetsh(*args.toTypedArray())
        // Only exit code 0 counts as success; the first 300 characters of the output go into the
        // exception message.
        if (res.exitCode != 0) {
            throw IllegalStateException("netsh add allow rule '$name' failed: ${res.output.take(300)}")
        }
    }

    /**
     * Absolute path of the current process executable, for the per-application
     * allow rule, or `null` when it is unknown or not an existing file.
     */
    private fun currentExecutablePath(): String? = try {
        // command() is an Optional that may be empty; the isFile check also rejects a path that no
        // longer exists or names a directory.
        ProcessHandle.current().info().command().orElse(null)
            ?.takeIf { it.isNotBlank() && File(it).isFile }
    } catch (_: Exception) {
        null
    }

    private fun setOutboundPolicy(block: Boolean) {
        val action = if (block) "blockoutbound" else "allowoutbound"
        // Inbound stays blocked in both directions of the switch, matching the only defaults
        // requireStandardDefaults accepts, so allowing outbound again restores exactly the
        // verified state.
        val res = runNetsh("advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,$action")
        if (res.exitCode != 0) {
            throw IllegalStateException("netsh set firewallpolicy $action failed: ${res.output.take(300)}")
        }
    }

    private fun requireStandardDefaults() {
        val result = runNetsh("advfirewall", "show", "allprofiles", "firewallpolicy")
        if (result.exitCode != 0) {
            throw IllegalStateException("Cannot read Windows firewall defaults")
        }
        // Each profile's policy line looks like "BlockInbound,AllowOutbound", and every match
        // becomes a lowercase pair such as ("blockinbound", "allowoutbound").
        val profiles = Regex(
            """(BlockInboundAlways|BlockInbound|AllowInbound),\s*(BlockOutbound|AllowOutbound)""",
            RegexOption.IGNORE_CASE
        ).findAll(result.output)
            .map { match ->
                match.groupValues[1].lowercase() to match.groupValues[2].lowercase()
            }
            .toList()
        // Exactly three matches are required, one each for the Domain, Private and Public
        // profiles; a missing or extra match, BlockInboundAlways or BlockOutbound fails the check
        // with IllegalStateException.
        check(profiles.size == 3 && profiles.all { it == "blockinbound" to "allowoutbound" }) {
            "Kill Switch cannot safely change custom Windows firewall defaults. " +
                "Your firewall has been preserved."
        }
    }

    private fun isOutboundBlocked(): Boolean {
        val res = runNetsh("advfirewall", "show", "allprofiles", "firewallpolicy")
        // A substring test across all profiles, so one blocking profile is enough to return true,
        // while a failed netsh call returns false.
        return res.exitCode == 0 && res.output.contains("blockoutbound", ignoreCase = true)
    }

    // Stops at the first existing rule; ruleExists can throw, and callers catch that.
    private fun hasOwnedRules(): Boolean = ownedRuleNames.any(::ruleExists)

    private fun removeAllRules() {
        // The delete's own exit code is ignored and success is judged by re-querying, so an
        // already absent rule passes, and the loop stops at the first rule that remains.
        for (name in ownedRuleNames) {
            runNetsh("advfirewall", "firewall", "delete", "rule", "name=$name")
            if (ruleExists(name)) {
                throw IllegalStateException(
                    "Could not remove firewall rule $name " +
                        "(administrator rights may be required)"
                )
            }
        }
    }

    private fun ruleExists(name: String): Boolean {
        val result = runNetsh("advfirewall", "firewall", "show", "rule", "name=$name")
        // A negative exit code is treated as the command failing to run and is thrown; any other
        // nonzero code just means the rule is absent.
        if (result.exitCode < 0) throw IllegalStateException(result.output)
        return result.exitCode == 0 && result.output.contains(name, ignoreCase = true)
    }

    // Every netsh call goes through commandRunner with "netsh" prepended, so a different runner
    // can be injected in place of windowsFirewallCommand.
    private fun runNetsh(vararg args: String): FirewallCommandResult =
        commandRunner(listOf("netsh") + args.toList())
}
