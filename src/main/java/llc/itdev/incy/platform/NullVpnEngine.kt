/*
 * A KillSwitch that does nothing: engage and release always succeed, ignoring their arguments, and
 * isEngaged always reports false.
 */
package llc.itdev.incy.platform

internal object NullVpnEngine : KillSwitch {
    override fun engage(serverIp: String?, serverPort: Int, allowLan: Boolean, dnsServers: List<String>, tunSubnets: List<String>): Result<Unit> =
        Result.success(Unit)
    override fun release(): Result<Unit> =
        Result.success(Unit)
    override fun isEngaged(): Boolean = false
}
