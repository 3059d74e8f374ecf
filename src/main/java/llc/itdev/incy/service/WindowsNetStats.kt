/*
 * Declares JNA bindings to the Windows IP Helper library for reading per-interface traffic
 * counters. ConvertInterfaceAliasToLuid maps an interface alias to a NetLuid, and GetIfEntry2
 * fills a MibIfRow2 row whose counters JNA copies back into the Kotlin fields. The library is
 * loaded once, and the handle is null when loading fails.
 */
package llc.itdev.incy.service

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions

internal object WindowsNetStats {
    // JNA mappings for required structures
    class NetLuid : Structure() { @JvmField var value: Long = 0; override fun getFieldOrder() = listOf("value") }

    /**
     * The fields must mirror the native row byte for byte. The prefix has to span exactly the
     * bytes before the counters, or every counter is read from the wrong offset.
     */
    class MibIfRow2 : Structure() {
        // Raw bytes of the row that precede the traffic counters
        @JvmField var prefix = ByteArray(1208)
        @JvmField var inOctets = 0L
        @JvmField var inUcastPkts = 0L
        @JvmField var inNUcastPkts = 0L
        @JvmField var inDiscards = 0L
        @JvmField var inErrors = 0L
        @JvmField var inUnknownProtos = 0L
        @JvmField var inUcastOctets = 0L
        @JvmField var inMulticastOctets = 0L
        @JvmField var inBroadcastOctets = 0L
        @JvmField var outOctets = 0L
        @JvmField var outUcastPkts = 0L
        @JvmField var outNUcastPkts = 0L
        @JvmField var outDiscards = 0L
        @JvmField var outErrors = 0L
        @JvmField var outUcastOctets = 0L
        @JvmField var outMulticastOctets = 0L
        @JvmField var outBroadcastOctets = 0L
        @JvmField var outQLen = 0L
        /**
         * JNA lays out memory in this list's order, so every field must appear here in native
         * order.
         */
        override fun getFieldOrder() = listOf(
            "prefix",
            "inOctets","inUcastPkts","inNUcastPkts","inDiscards","inErrors","inUnknownProtos","inUcastOctets","inMulticastOctets","inBroadcastOctets",
            "outOctets","outUcastPkts","outNUcastPkts","outDiscards","outErrors","outUcastOctets","outMulticastOctets","outBroadcastOctets","outQLen"
        )
    }

    private interface IpHlpApi : Library {
        /**
         * Returns a Win32 status code, where 0 means success, and fills row in place.
         */
        fun GetIfEntry2(row: MibIfRow2): Int
        fun ConvertInterfaceAliasToLuid(alias: WString, luid: NetLuid): Int

        /**
         * Any load failure, such as a non-Windows host, is caught and yields null, so callers must
         * check for null before use.
         */
        companion object { val INSTANCE: IpHlpApi? = try { Native.load("iphlpapi", IpHlpApi::class.java, W32APIOptions.UNICODE_OPTIONS) } catch (_: Throwable) { null } }
    }

}
