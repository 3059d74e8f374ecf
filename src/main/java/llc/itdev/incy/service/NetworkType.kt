/*
 * The kind of network link; OTHER covers anything not listed.
 */
package llc.itdev.incy.service

enum class NetworkType {
    WIFI,
    ETHERNET,
    CELLULAR,
    OTHER,
}
