/*
 * Picks one KillSwitch when the object is first used: WindowsKillSwitch, LinuxKillSwitch, or
 * NullVpnEngine on any other OS. Every interface call is forwarded to that choice.
 */
package llc.itdev.incy.platform

public object TunnelFacade : KillSwitch {
    private val impl: KillSwitch = if (OsDetector.isWindows) {
        WindowsKillSwitch()
    } else if (OsDetector.isLinux) {
        LinuxKillSwitch()
    } else {
        NullVpnEngine
    }

    override fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String>,
        tunSubnets: List<String>,
    ): Result<Unit> = impl.engage(serverIp, serverPort, allowLan, dnsServers, tunSubnets)

    /**
     * On non-Linux platforms this returns success without doing anything.
     */
    internal fun recoverBeforeLinuxConnect(): Result<Unit> =
        (impl as? LinuxKillSwitch)?.recoverBeforeConnect() ?: Result.success(Unit)

    override fun release(): Result<Unit> = impl.release()

    override fun releaseIfNeeded(): Result<Boolean> = impl.releaseIfNeeded()

    override fun reset(): Result<Boolean> = impl.reset()

    override fun isEngaged(): Boolean = impl.isEngaged()
}
