/*
 * Implements DNS control on Windows by reading each adapter's static NameServer value from the
 * Tcpip or Tcpip6 interface registry keys, mapping adapter GUIDs to interface indexes, and
 * applying servers through netsh. Every external command is bounded to 10 seconds and throws on
 * timeout or a nonzero exit. Locking and legacy task removal are delegated to
 * WindowsDnsBootRecovery; arming recovery always throws.
 */
package llc.itdev.incy.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/** Reads registry state and applies DNS changes through bounded adapter-index commands. */
internal class WindowsDnsNative : DnsController {
    /**
     * Shares its mutex and task handling with withRecoveryLock and disarmRecovery.
     */
    private val recovery = WindowsDnsBootRecovery()
    private val api by lazy<RegistryApi> { Native.load("advapi32", RegistryApi::class.java) }

    override fun <T> withRecoveryLock(block: () -> T): T = recovery.locked(block)

    override fun armRecovery(states: List<AdapterDnsState>, dnsIp: String) {
        error("Physical DNS capture is retired; Ferrum owns adapter DNS")
    }

    override fun disarmRecovery() = recovery.disarm()

    /**
     * Returns null when the interface key is missing, an empty list when NameServer is missing,
     * else the parsed servers.
     */
    override fun read(guid: String, family: String): List<String>? {
        require(family == "ipv4" || family == "ipv6")
        val component = if (family == "ipv4") "Tcpip" else "Tcpip6"
        val path = "SYSTEM\\CurrentControlSet\\Services\\$component\\Parameters\\Interfaces\\$guid"
        val opened = PointerByReference()
        // HKEY_LOCAL_MACHINE, sign-extended
        val hklm = Pointer.createConstant(-2147483646L)
        val status = api.RegOpenKeyExW(hklm, WString(path), 0, 0x0001, opened)
        if (status == 2) return null
        check(status == 0) { "Cannot read DNS configuration ($status)" }
        try {
            val type = IntByReference()
            val size = IntByReference()
            // A null buffer asks only for the value's type and byte size.
            val sized = api.RegQueryValueExW(
                opened.value,
                WString("NameServer"),
                null,
                type,
                null,
                size
            )
            if (sized == 2) return emptyList()
            // Type 1 is REG_SZ; sizes above 65536 bytes are rejected before allocating.
            check(sized == 0 && type.value == 1 && size.value in 0..65536) {
                "Cannot read static DNS ($sized)"
            }
            val data = ByteArray(size.value)
            val query = api.RegQueryValueExW(
                opened.value,
                WString("NameServer"),
                null,
                type,
                data,
                size
            )
            // The second read rechecks type and size, since the value may change between the two
            // queries.
            check(query == 0 && type.value == 1 && size.value in 0..data.size) {
                "DNS configuration changed while reading ($query)"
            }
            return parseServers(
                String(data, 0, size.value, Charsets.UTF_16LE).trimEnd('\u0000')
            )
        } finally {
            // Closes the key even when a check throws.
            api.RegCloseKey(opened.value)
        }
    }

    /**
     * Case-insensitive GUID match; null when enumeration fails, nothing matches, or the index is
     * not positive.
     */
    override fun indexOf(guid: String): Int? {
        return WindowsAdapterEnum.list()
            ?.firstOrNull { it.guid.equals(guid, ignoreCase = true) }
            ?.ifIndex
            ?.takeIf { it > 0 }
    }

    override fun apply(index: Int, family: String, servers: List<String>) {
        // Commands run in order; the first failure throws and later commands are not run.
        commands(index, family, servers).forEach(Companion::runCommand)
    }

    private interface RegistryApi : StdCallLibrary {
        fun RegOpenKeyExW(
            key: Pointer,
            path: WString,
            options: Int,
            access: Int,
            result: PointerByReference
        ): Int

        fun RegQueryValueExW(
            key: Pointer,
            name: WString,
            reserved: Pointer?,
            type: IntByReference,
            data: ByteArray?,
            size: IntByReference
        ): Int

        fun RegCloseKey(key: Pointer): Int
    }

    companion object {
        /** Clears the system DNS resolver cache. */
        fun flushCache() {
            runCommand(listOf("ipconfig", "/flushdns"))
        }

        /**
         * Output is discarded; a process still alive after timeout is force-killed in finally.
         */
        private fun runCommand(command: List<String>) {
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                check(process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                    "DNS command timed out"
                }
                check(process.exitValue() == 0) { "DNS command failed (${process.exitValue()})" }
            } finally {
                if (process.isAlive) process.destroyForcibly()
            }
        }
        /** Splits a NameServer registry value into individual server addresses. */
        internal fun parseServers(raw: String): List<String> =
            raw.trim().split(Regex("[,;\\s]+")).filter(String::isNotBlank)
        /** Builds netsh commands: DHCP when no servers are given, else one static set plus ordered adds. */
        internal fun commands(index: Int, family: String, servers: List<String>): List<List<String>> {
            // Index must be positive, matching what indexOf returns.
            require(index > 0 && (family == "ipv4" || family == "ipv6"))
            val base = listOf("netsh", "interface", family)
            // No servers means the family reverts to DHCP with a single command.
            if (servers.isEmpty()) return listOf(
                base + listOf("set", "dnsservers", "name=$index", "source=dhcp")
            )
            // E.g. index 7, ipv4, [a, b, c]: a static set of a, then adds of b at index=2 and c at
            // index=3; validate=no skips netsh's validation.
            return listOf(
                base + listOf(
                    "set",
                    "dnsservers",
                    "name=$index",
                    "source=static",
                    "address=${servers.first()}",
                    "validate=no"
                )
            ) + servers.drop(1).mapIndexed { offset, server ->
                base + listOf(
                    "add",
                    "dnsservers",
                    "name=$index",
                    "address=$server",
                    "index=${offset + 2}",
                    "validate=no"
                )
            }
        }
    }
}
