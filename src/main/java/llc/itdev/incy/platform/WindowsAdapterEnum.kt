package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.W32APIOptions

/**
 * Windows-side adapter enumeration via iphlpapi.GetAdaptersAddresses(), called through JNA.
 */
object WindowsAdapterEnum {

    /** One row from IP_ADAPTER_ADDRESSES_LH. */
    data class Adapter(
        /** FriendlyName of the adapter, e.g. "Wi-Fi". */
        val name: String,
        /** Human-readable label like "NCM Device" or "Wi-Fi". */
        val description: String,
        val ifIndex: Int,
        /** IF_TYPE value. */
        val ifType: Int,
        /** OperStatus == IfOperStatusUp. */
        val operStatusUp: Boolean,
        /** AdapterName, the "{GUID}" string on Windows. */
        val guid: String = "",
    ) {
        fun isLoopback(): Boolean = ifType == IF_TYPE_SOFTWARE_LOOPBACK
        fun isTunnel(): Boolean = ifType == IF_TYPE_TUNNEL
        /** True if the description looks like a virtual adapter — VPN taps, WireGuard,
         *  Tailscale, ZeroTier, Hyper-V vSwitch, VirtualBox/VMware, etc. */
        fun isVirtual(): Boolean {
            val d = description.lowercase()
            return d.contains("virtual") || d.contains("hyper-v") ||
                   d.contains("vmware") || d.contains("virtualbox") || d.contains("vbox") ||
                   d.contains("tap-windows") || d.contains("tap-nordvpn") ||
                   d.contains("wintun") || d.contains("wireguard") ||
                   d.contains("openvpn") || d.contains("zerotier") ||
                   d.contains("tailscale") || d.contains("hamachi") || d.contains("radmin") ||
                   d.contains("loopback") || d.contains("wan miniport") ||
                   d.contains("bluetooth") || d.contains("teredo") ||
                   d.contains("isatap") || d.contains("6to4") || d.contains("pseudo-interface")
        }
    }

    private const val IF_TYPE_SOFTWARE_LOOPBACK = 24
    private const val IF_TYPE_TUNNEL = 131
    private const val IF_OPER_STATUS_UP = 1
    private const val ERROR_BUFFER_OVERFLOW = 111
    private const val NO_ERROR = 0
    private const val GAA_FLAGS = 0x000E  // SKIP_ANYCAST | SKIP_MULTICAST | SKIP_DNS_SERVER
    private const val AF_UNSPEC = 0

    private interface IpHlpApi : Library {
        fun GetAdaptersAddresses(
            family: Int,
            flags: Int,
            reserved: Pointer?,
            adapterAddresses: Pointer?,
            sizePointer: IntByReference,
        ): Int

        fun ConvertInterfaceAliasToLuid(alias: WString, luid: Pointer): Int
        fun ConvertInterfaceLuidToIndex(luid: Pointer, index: IntByReference): Int

        // GetIpInterfaceTable + FreeMibTable give us the Metric per interface —
        // Windows' routing-priority knob, "lower = preferred." Used to order
        // the adapters in listPhysicalUp().
        fun GetIpInterfaceTable(family: Int, table: PointerByReference): Int
        fun FreeMibTable(memory: Pointer)

        // GetBestInterfaceEx tells us which interface Windows would actually route
        // to for a given destination (here we use 1.1.1.1 as the "anywhere public"
        // probe target).
        fun GetBestInterfaceEx(destAddr: Pointer, bestIfIndex: IntByReference): Int

        companion object {
            /**
             * A load failure leaves INSTANCE null instead of throwing, so each caller has to check
             * it and degrade on its own.
             */
            val INSTANCE: IpHlpApi? = runCatching {
                Native.load("iphlpapi", IpHlpApi::class.java, W32APIOptions.UNICODE_OPTIONS)
            }.getOrNull()
        }
    }

    /**
     * Enumerate all adapters. Returns null when not running on Windows, when
     * iphlpapi can't be loaded, or when the enumeration fails.
     */
    fun list(): List<Adapter>? {
        if (!OsDetector.isWindows) return null
        val lib = IpHlpApi.INSTANCE ?: return null
        return runCatching {
            // First call: probe the needed buffer size. Standard iphlpapi pattern.
            val size = IntByReference(0)
            val rc = lib.GetAdaptersAddresses(AF_UNSPEC, GAA_FLAGS, null, null, size)
            // The probe call passes a null buffer, so it is expected to report
            // ERROR_BUFFER_OVERFLOW; NO_ERROR is also accepted and then falls through to the size
            // check. Any other code means enumeration failed, and the result is null rather than
            // an empty list.
            if (rc != ERROR_BUFFER_OVERFLOW && rc != NO_ERROR) return null
            // A zero size means there are no adapters, so this is treated as a valid empty result,
            // not a failure.
            if (size.value <= 0) return emptyList()

            // Up to 3 attempts — the required size can grow between the size probe and the data fetch.
            repeat(3) {
                // A fresh buffer is allocated each attempt because the failed call writes the
                // larger required size back into size.
                val buf = com.sun.jna.Memory(size.value.toLong())
                try {
                    val rc2 = lib.GetAdaptersAddresses(AF_UNSPEC, GAA_FLAGS, null, buf, size)
                    if (rc2 == NO_ERROR) return parse(buf)
                    if (rc2 != ERROR_BUFFER_OVERFLOW) return null
                } finally {
                    // The buffer is released on every exit path, including after parse() returns,
                    // so parse() must copy every string out before returning and must not keep any
                    // pointer into buf.
                    buf.close()
                }
            }
            // All three attempts hit ERROR_BUFFER_OVERFLOW, so the list kept growing; this is
            // reported as failure.
            null
        }.getOrNull()
    }

    /**
     * Walk the IpAdapterAddress linked list. Layout from iptypes.h.
     *
     * IP_ADAPTER_ADDRESSES_LH on x64 Windows (offsets in bytes):
     *   off 0   : ULONG Length
     *   off 4   : IF_INDEX IfIndex (4)
     *   off 8   : PIP_ADAPTER_ADDRESSES Next (8)
     *   off 16  : PCHAR AdapterName (8)
     *   off 24  : PIP_ADAPTER_UNICAST_ADDRESS_LH FirstUnicastAddress (8)
     *   off 32  : PIP_ADAPTER_ANYCAST_ADDRESS_XP FirstAnycastAddress (8)
     *   off 40  : PIP_ADAPTER_MULTICAST_ADDRESS_XP FirstMulticastAddress (8)
     *   off 48  : PIP_ADAPTER_DNS_SERVER_ADDRESS_XP FirstDnsServerAddress (8)
     *   off 56  : PWCHAR DnsSuffix (8)
     *   off 64  : PWCHAR Description (8)
     *   off 72  : PWCHAR FriendlyName (8)   ← name like "Wi-Fi"
     *   off 80  : BYTE PhysicalAddress[8]
     *   off 88  : ULONG PhysicalAddressLength
     *   off 92  : ULONG Flags
     *   off 96  : ULONG Mtu
     *   off 100 : IFTYPE IfType (ULONG)
     *   off 104 : IF_OPER_STATUS OperStatus (ULONG)
     *   ...
     */
    private fun parse(buf: Pointer): List<Adapter> {
        val out = mutableListOf<Adapter>()
        var p: Pointer? = buf
        var iter = 0
        // The 512 cap stops the walk even if the Next chain never reaches null.
        while (p != null && iter < 512) {
            iter++
            val ifIndex = p.getInt(4)
            val friendlyNamePtr = p.getPointer(72)
            val descriptionPtr = p.getPointer(64)
            val ifType = p.getInt(100)
            val operStatus = p.getInt(104)
            val guidPtr = p.getPointer(16)  // AdapterName is "{GUID}" on Windows
            val name = friendlyNamePtr?.getWideString(0) ?: ""
            val description = descriptionPtr?.getWideString(0) ?: ""
            // AdapterName is a narrow char string, so it is read with getString, while
            // FriendlyName and Description are UTF-16 and read with getWideString.
            val guid = (guidPtr?.getString(0) ?: "")
            // Rows with a blank FriendlyName are dropped, so the result can be shorter than the
            // native list.
            if (name.isNotBlank()) {
                out += Adapter(
                    name = name,
                    description = description,
                    ifIndex = ifIndex,
                    ifType = ifType,
                    operStatusUp = operStatus == IF_OPER_STATUS_UP,
                    guid = guid,
                )
            }
            // Next is at offset 8; a null pointer ends the list.
            p = p.getPointer(8)
        }
        return out
    }

    /** Just the adapter names. Returns null on enumeration failure. */
    fun listNames(): List<String>? = list()?.map { it.name }

    /**
     * Resolve a Windows interface name ("Wi-Fi", ...) to its numeric ifIndex.
     *
     * Returns null if the name can't be resolved to a positive ifIndex.
     */
    fun ifIndexOf(name: String): Int? {
        val lib = IpHlpApi.INSTANCE
        // Fast path: alias → LUID → index via the dedicated calls.
        if (lib != null) {
            try {
                val luid = com.sun.jna.Memory(8)
                try {
                    // The LUID buffer is zeroed before the call so a partial write cannot leave
                    // stale bytes behind.
                    luid.clear()
                    val idxRef = IntByReference()
                    val rc = lib.ConvertInterfaceAliasToLuid(WString(name), luid)
                    if (rc == 0) {
                        val rc2 = lib.ConvertInterfaceLuidToIndex(luid, idxRef)
                        // Only a positive index is accepted here; any other result falls through
                        // to the list walk.
                        if (rc2 == 0 && idxRef.value > 0) return idxRef.value
                    }
                } finally {
                    luid.close()
                }
            } catch (_: Exception) {
            } catch (_: LinkageError) {
            }
        }
        // Fallback: walk the enumerated list and match by name (case-insensitive).
        val all = list() ?: return null
        return all
            .firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?.ifIndex
            ?.takeIf { it > 0 }
    }

    /**
     * Returns the name of the interface Windows currently routes through (the
     * kernel's answer to "which adapter would a packet to 1.1.1.1 be sent
     * through?"). Returns null when iphlpapi is unavailable, no route exists,
     * or the chosen interface is down, a tunnel, a loopback, or one of the
     * app's own `wwan99` / `tun_incy` adapters.
     */
    fun bestOutboundName(): String? {
        val idx = bestRouteIfIndex() ?: return null
        // The routed index is matched against a fresh enumeration, so an adapter that disappears
        // between the two calls gives null.
        val adapter = list()?.firstOrNull { it.ifIndex == idx } ?: return null
        if (!adapter.operStatusUp) return null
        if (adapter.isLoopback() || adapter.isTunnel()) return null
        if (adapter.name.startsWith("wwan99", true)) return null
        if (adapter.name.startsWith("tun_incy", true)) return null
        return adapter.name.ifBlank { null }
    }

    /**
     * Returns the IfIndex Windows' routing table picks for outbound traffic to a
     * generic public internet address (1.1.1.1). Null if iphlpapi is unavailable
     * or the call fails (no default route, network down, etc.).
     */
    fun bestRouteIfIndex(): Int? {
        val lib = IpHlpApi.INSTANCE ?: return null
        return runCatching {
            // Build a struct sockaddr_in { family(2), port(2), addr(4), _pad(8) }.
            // 1.1.1.1 in network byte order = 0x01010101, a public address so
            // Windows evaluates it against the full routing table.
            val probe = com.sun.jna.Memory(16)
            probe.clear()
            // The family is written in host order, while the address bytes below are laid out by
            // hand in network order, so the byte order is correct however the bytes are written.
            probe.setShort(0, 2)            // AF_INET (offset 0, little-endian host order)
            probe.setShort(2, 0)            // sin_port = 0
            probe.setByte(4, 1)             // 1.1.1.1, big-endian network order
            probe.setByte(5, 1)
            probe.setByte(6, 1)
            probe.setByte(7, 1)

            val out = IntByReference(0)
            val rc = lib.GetBestInterfaceEx(probe, out)
            // A non-zero return, which happens when there is no route, gives null; an index of 0
            // is also treated as no answer.
            if (rc != 0) return null
            out.value.takeIf { it > 0 }
        }.getOrNull()
    }

    /** Get the IPv4 Metric for each interface by IfIndex. Null if the table
     *  can't be read. */
    private fun ipv4Metrics(): Map<Int, Int>? {
        val lib = IpHlpApi.INSTANCE ?: return null
        return runCatching {
            val ref = PointerByReference()
            val rc = lib.GetIpInterfaceTable(AF_UNSPEC_INET, ref)
            if (rc != NO_ERROR) return null
            val tablePtr = ref.value ?: return null
            try {
                val numEntries = tablePtr.getInt(0)
                // The range check guards against reading past a table with a corrupt count; a
                // non-positive count or one above 4096 gives null rather than an empty map.
                if (numEntries <= 0 || numEntries > 4096) return null
                val out = HashMap<Int, Int>(numEntries)
                // MIB_IPINTERFACE_ROW (x64), 168 bytes per entry:
                //   16  InterfaceIndex (ULONG)
                //   148 Metric (ULONG)
                val rowSize = 168L
                val tableSize = 8L  // DWORD NumEntries + 4 bytes padding (alignment)
                for (i in 0 until numEntries) {
                    // share() gives a view at this byte offset without copying, so row i starts at
                    // 8 + i * 168; for example row 2 starts at byte 344.
                    val row = tablePtr.share(tableSize + i * rowSize)
                    val ifIndex = row.getInt(16)
                    val metric = row.getInt(148)
                    // If an index appears twice, the later row's metric wins.
                    out[ifIndex] = metric
                }
                return out
            } finally {
                // The table is freed in finally, so it is also freed on the early return for a bad
                // entry count and on a read exception; every metric must be read into out before
                // this.
                lib.FreeMibTable(tablePtr)
            }
        }.getOrNull()
    }

    private const val AF_UNSPEC_INET = 2  // AF_INET (IPv4)

    /**
     * Returns the adapters that are up, non-loopback, non-tunnel, not one of the
     * app's own `wwan99` / `tun_incy` adapters, and not virtual (see
     * [Adapter.isVirtual]). If that leaves nothing, the virtual ones are
     * included again.
     *
     * Sort order: the adapter Windows' routing table currently prefers comes
     * first; the rest follow by Metric ascending (lower Metric = preferred).
     */
    fun listPhysicalUp(): List<Adapter>? {
        val all = list() ?: return null
        // Filter out virtuals first; if that empties us out, fall back to all-up
        // so we still show something rather than a blank dropdown.
        val physicalUp = all.filter { a -> isUsable(a) && !a.isVirtual() }
        // When every usable adapter is virtual, the full usable set is shown instead of an empty
        // list.
        val displayAs = if (physicalUp.isEmpty()) all.filter { isUsable(it) } else physicalUp
        val exact = bestRouteIfIndex()
        val metrics = ipv4Metrics()
        // Sort key:
        //   - 0 for the interface Windows is ACTUALLY routing through right now
        //     (its current bestInterface), 1 for everything else.
        //   - then Metric ascending (lower = preferred)
        return displayAs.sortedWith(
            compareBy(
                { if (exact != null && it.ifIndex == exact) 0 else 1 },
                { metrics?.get(it.ifIndex) ?: Int.MAX_VALUE },
            )
        )
    }

    /**
     * bestOutboundName() applies the same exclusions, so the two should be changed together.
     */
    private fun isUsable(a: Adapter): Boolean =
        a.operStatusUp && !a.isLoopback() && !a.isTunnel() &&
        !a.name.startsWith("wwan99", ignoreCase = true) &&
        !a.name.startsWith("tun_incy", ignoreCase = true)
}
