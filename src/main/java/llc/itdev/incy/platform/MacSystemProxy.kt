package llc.itdev.incy.platform

/**
 * macOS has no app-managed system proxy mode; the local SOCKS5/HTTP endpoint
 * has to be configured in the system settings by the user.
 */
object MacSystemProxy : ProxyController {
    /**
     * Always throws IllegalStateException; callers must not use system proxy mode on macOS.
     */
    override fun enable(mixedPort: Int, customBypass: String) {
        error("Use Proxy Only and configure the local SOCKS5 or HTTP endpoint in macOS settings.")
    }

    override fun disable() = Unit
}
