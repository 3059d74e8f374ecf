/*
 * Lifecycle states of a VPN session, including transitional and failure states.
 */
package llc.itdev.incy.domain.model

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    RECONNECTING,
    ERROR,
}
