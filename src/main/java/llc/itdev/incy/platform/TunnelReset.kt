/*
 * Calls reset on the given switch and drops its Boolean, keeping only success or failure.
 */
package llc.itdev.incy.platform

public object TunnelReset {
    public fun reset(killSwitch: KillSwitch): Result<Unit> = killSwitch.reset().map { }
}
