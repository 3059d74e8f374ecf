/*
 * Defines a kill switch that is engaged for a server endpoint, released and queried, with a
 * checked default reset.
 */
package llc.itdev.incy.platform

interface KillSwitch {
    fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String> = emptyList(),
        tunSubnets: List<String> = emptyList()
    ): Result<Unit>

    fun release(): Result<Unit>

    fun isEngaged(): Boolean

    fun releaseIfNeeded(): Result<Boolean> = reset()

    /**
     * Returns false when nothing is engaged, and a failed Result when release fails or rules
     * remain active afterwards.
     */
    fun reset(): Result<Boolean> = runCatching {
        if (!isEngaged()) return@runCatching false
        release().getOrThrow()
        check(!isEngaged()) { "Kill switch rules are still active after reset" }
        true
    }
}
