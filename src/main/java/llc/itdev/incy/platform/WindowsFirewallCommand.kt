package llc.itdev.incy.platform

/**
 * Runs a firewall command through the elevated worker first. Falls back to the
 * direct runner when the worker gives no result, or when it gives a negative
 * exit code while the current process is already elevated.
 */
fun windowsFirewallCommand(
    command: List<String>,
    elevatedWorker: (List<String>) -> FirewallCommandResult? = { args ->
        WindowsTunWorker.firewall(args)
    },
    isCurrentProcessElevated: () -> Boolean = EndpointResolver::isElevated,
    unelevatedRunner: (List<String>) -> FirewallCommandResult = { args ->
        runFirewallCommand(args)
    },
): FirewallCommandResult {
    // A null result means the worker was unavailable.
    val fromWorker = elevatedWorker(command)
    if (fromWorker != null) {
        // Accept the response unless we are already elevated (in which case the
        // unelevated runner below is just as privileged) and unable to obtain a
        // result at all.
        val operational = fromWorker.takeIf { it.exitCode >= 0 || !isCurrentProcessElevated() }
        if (operational != null) return operational
    }
    return unelevatedRunner(command)
}
