package llc.itdev.incy.domain.model

/**
 * VpnViewModel reads the stored mode with valueOf, so a renamed constant falls back to TUN.
 */
enum class ConnectionMode {
    TUN,
    SYSTEM_PROXY,
    PROXY_ONLY;

    /** The mode actually used: macOS has no system-proxy setter, so there it goes through the TUN extension. */
    fun resolve(isMac: Boolean): ConnectionMode = if (isMac && this == SYSTEM_PROXY) TUN else this
}
