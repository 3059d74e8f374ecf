/*
 * Classifies the active network as cellular, Wi-Fi, Ethernet or other and publishes it as a polled
 * state flow. The probe runs once on the constructing thread to seed the flow, then on the IO
 * dispatcher every intervalMs while a collector is subscribed. By default the probe scans
 * interface names and maps any exception to OTHER.
 */
package llc.itdev.incy.service

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * 网络类型监控器。
 */
class NetworkTypeMonitor(
    intervalMs: Long = 10000L,
    private val probe: () -> NetworkType = { detectOnce() }
) {
    // WhileSubscribed() stops this loop when the last collector leaves and restarts it, probing at
    // once, on the next subscription; newcomers meanwhile see the last emitted value.
    val networkTypeFlow: kotlinx.coroutines.flow.StateFlow<NetworkType> = flow {
        while (true) {
            emit(probe())
            delay(intervalMs)
        }
    }.stateIn(
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        started = kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(),
        initialValue = probe(),
    )

    private companion object {
        @Suppress("TooGenericExceptionCaught")
        internal fun detectOnce(): NetworkType {
            return try {
                // A null enumeration means nothing can be inspected, so OTHER is reported.
                val interfaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return NetworkType.OTHER
                val candidates = interfaces.asSequence()
                    .filter {
                        // Only up, non-loopback interfaces with at least one address that is
                        // neither loopback nor link-local count; an interface holding just an
                        // fe80:: address is skipped.
                        it.isUp && !it.isLoopback && it.interfaceAddresses.any { addr ->
                            val ip = addr.address
                            ip != null && !ip.isLoopbackAddress && !ip.isLinkLocalAddress
                        }
                    }
                    .mapNotNull { netIf ->
                        val rawName = netIf.displayName ?: netIf.name
                        val name = rawName.lowercase(Locale.ROOT)
                        // Branches run in order and the first match wins, so tunnel names are
                        // dropped first; "usb ethernet" counts as CELLULAR, and "enp3s0" misses
                        // the en-plus-digits Wi-Fi pattern and falls to ETHERNET.
                        when {
                            name.startsWith("tun") ||
                                name.startsWith("utun") ||
                                name.startsWith("tap") ||
                                name.startsWith("wintun") ||
                                name.contains("incy") -> null
                            name.startsWith("ppp") ||
                                name.startsWith("wwan") ||
                                name.startsWith("rmnet") ||
                                name.startsWith("usb") ||
                                name.startsWith("rndis") -> NetworkType.CELLULAR
                            name.startsWith("wlan") ||
                                name.startsWith("wlp") ||
                                name.startsWith("wls") ||
                                name.contains("wi-fi") ||
                                name.contains("wifi") ||
                                name.contains("wireless") ||
                                name.contains("airport") ||
                                name.matches(Regex("^en\\d+$")) -> NetworkType.WIFI
                            name.startsWith("eth") ||
                                name.startsWith("enp") ||
                                name.startsWith("eno") ||
                                name.startsWith("ens") ||
                                name.contains("ethernet") ||
                                name.contains("gigabit") ||
                                name.contains("realtek") ||
                                name.contains("intel(r) ethernet") -> NetworkType.ETHERNET
                            else -> null
                        }
                    }
                    .toList()
                // With several kinds present, a fixed priority decides: wlan0 plus rmnet0 gives
                // CELLULAR, eth0 plus wlan0 gives WIFI.
                when {
                    NetworkType.CELLULAR in candidates -> NetworkType.CELLULAR
                    NetworkType.WIFI in candidates -> NetworkType.WIFI
                    NetworkType.ETHERNET in candidates -> NetworkType.ETHERNET
                    else -> NetworkType.OTHER
                }
            } catch (_: Exception) {
                NetworkType.OTHER
            }
        }
    }
}
