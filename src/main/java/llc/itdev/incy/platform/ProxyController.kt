/*
 * Turns proxying through a local mixed port on, with extra bypass entries, and off.
 */
package llc.itdev.incy.platform

interface ProxyController {
    fun enable(mixedPort: Int = TunnelService.SOCKS_PORT, customBypass: String = "")
    fun disable()
}
