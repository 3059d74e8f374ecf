package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Detects the host OS and exposes small platform helpers.
 *
 * Common values are cached after first use.
 */
object OsDetector {
    // os.name and derived properties never change at runtime, so detect once.
    val current: OsFamily by lazy {
        val osName = System.getProperty("os.name").lowercase()
        when {
            // "win" is checked first; "darwin" also contains "win" and would otherwise map to
            // Windows.
            osName.contains("win") -> OsFamily.WINDOWS
            osName.contains("mac") || osName.contains("darwin") -> OsFamily.MAC
            else -> OsFamily.LINUX
        }
    }

    val isWindows get() = current == OsFamily.WINDOWS
    val isLinux get() = current == OsFamily.LINUX
    val isMac get() = current == OsFamily.MAC

    val isBsd by lazy {
        val os = System.getProperty("os.name").lowercase()
        os.contains("bsd") || os.contains("dragonfly")
    }

    val osName by lazy {
        System.getProperty("os.name") ?: "unknown"
    }

    /**
     * True when the host is Alpine / musl libc.
     */
    val isMusl: Boolean by lazy {
        // BSD never reaches this because it is classified as LINUX, hence the explicit isBsd
        // guard.
        if (!isLinux || isBsd) false else try {
            // Alpine and other musl-based distros have a musl linker binary
            val muslLink = File("/lib").listFiles()?.any { it.name.startsWith("ld-musl-") } ?: false
            muslLink ||
                (File("/usr/lib").listFiles()?.any { it.name.startsWith("ld-musl-") } ?: false) ||
                File("/etc/alpine-release").exists()
        } catch (_: Exception) { false }
    }

    val windowsMajorVersion: Int by lazy {
        // Non-Windows hosts report 0, so isWindows10OrLater stays false.
        if (!isWindows) return@lazy 0
        // "10.0" → 10, "6.3" → 6, "10.0.19042" → 10
        val version = System.getProperty("os.version", "0").substringBefore(".")
        version.toIntOrNull() ?: 0
    }
    val isWindows10OrLater: Boolean get() = isWindows && windowsMajorVersion >= 10

    // ── Architecture ──────────────────────────────────────────────────────────

    /** Lowercase CPU arch string from the JVM, e.g. "amd64", "x86_64", "aarch64", "arm64". */
    val arch: String by lazy { System.getProperty("os.arch", "").lowercase() }

    /**
     * True when the host is a 64-bit ARM system (Apple Silicon, ARM Linux, Windows ARM64, …).
     * Derived from [arch] so it covers non-Mac ARM hosts as well.
     */
    val isArm64: Boolean by lazy { arch == "aarch64" || arch == "arm64" }

    /**
     * Returns null on Linux and BSD, and also when Windows cannot settle on one adapter.
     */
    fun detectActiveNetworkInterface(): String? {
        if (isMac) return detectMacNetworkInterface()
        if (!isWindows) return null

        // 1) Enumerate adapters and log them.
        val adapters = WindowsAdapterEnum.list()
        // Once enumeration works, netsh is never tried, even when best-route gives no answer.
        if (adapters != null) {
            System.err.println("[OsDetector] === All network adapters ===\n" +
                    adapters.joinToString("\n") { adapter ->
                        "  ${adapter.name} | ${adapter.description} | idx=${adapter.ifIndex} | " +
                        "type=${adapter.ifType} | up=${adapter.operStatusUp}"
                    } + "\n=== End adapters ===")

            // 2) Ask which adapter carries the default outbound route.
            val routeName = WindowsAdapterEnum.bestOutboundName()
            if (routeName != null) {
                System.err.println("[OsDetector] Selected interface (best-route): '$routeName'")
                return routeName
            }

            // best-route did not resolve: return null so xray keeps its default routing.
            System.err.println("[OsDetector] best-route inconclusive → leaving xray on 'auto' (no fixed outbound interface)")
            return null
        }

        // Fallback: use netsh interface ipv4 show interfaces
        // Output format (columns are space-separated, last column=Interface Name):
        // Idx     Met         MTU          State                Name
        // ---  ----------  ----------  ------------  ---------------------------
        //  11          45        1500  connected     Ethernet
        try {
            val process = ProcessBuilder("netsh", "interface", "ipv4", "show", "interfaces")
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            // Output was already read to EOF; the timeout only bounds the wait for exit.
            process.waitFor(5, TimeUnit.SECONDS)
            // Find first "connected" line that is not wwan99, tun_incy or Loopback, get last column
            for (line in output.lines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // "disconnected" also contains "connected", so the State column check below is
                // what rejects such rows.
                if (!trimmed.contains("connected", ignoreCase = true)) continue
                if (trimmed.contains("wwan99", ignoreCase = true)) continue
                if (trimmed.contains("tun_incy", ignoreCase = true)) continue
                if (trimmed.contains("Loopback", ignoreCase = true)) continue
                val parts = trimmed.split(Regex("\\s+"))
                // Columns: Idx Met MTU State Name(with spaces)
                // parts[3]=State, parts[4..]=Name (join remaining columns)
                if (parts.size >= 5 && parts[3].equals("connected", ignoreCase = true)) {
                    // A name may contain spaces, so every column after State is joined back
                    // together.
                    val name = parts.drop(4).joinToString(" ").trim()
                    if (name.isNotEmpty() && !name.equals("wwan99", true) && !name.equals("tun_incy", true) && !name.contains("Loopback", true)) {
                        System.err.println("[OsDetector] Active interface (netsh fallback): $name")
                        return name
                    }
                }
            }
            System.err.println("[OsDetector] WARNING: No active interface found in netsh output:\n$output")
        } catch (e: Exception) {
            System.err.println("[OsDetector] WARNING: Interface detection failed: ${e.message}")
        }
        return null
    }

    private fun detectMacNetworkInterface(): String? {
        // Mac: route get default → "interface: en0"; tunnel interfaces (utun/tun) are skipped
        try {
            val process = ProcessBuilder("route", "get", "default")
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            // The exit status is ignored; only parsed output decides the result.
            process.waitFor(5, TimeUnit.SECONDS)
            for (line in output.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("interface:")) {
                    val iface = trimmed.substringAfter("interface:").trim()
                    // If the default route runs through a tunnel, this returns null and no
                    // fallback is tried.
                    if (iface.isNotEmpty() && !iface.startsWith("utun") && !iface.startsWith("tun")) {
                        System.err.println("[OsDetector] Mac active interface: $iface")
                        return iface
                    }
                }
            }
        } catch (e: Exception) {
            System.err.println("[OsDetector] Mac interface detection failed: ${e.message}")
        }
        return null
    }

    // ── Windows DACL helpers ──

    // Cached once: process owner SID string, or null. Never changes for a running process.
    val currentUserSid: String? by lazy {
        // Only an "S-1-" shaped string is accepted, so bad native output falls back to the user
        // name.
        if (!isWindows) null
        else WindowsNative.currentUserSid()?.takeIf { it.startsWith("S-1-") }
    }

    /**
     * Restrict a path to only the current user via icacls.
     *
     * @param inheritFlags ACE inheritance flags inserted before the access mask of the grant
     *   spec. Use "" for a single file, "(OI)(CI)" for a directory whose children should inherit.
     */
    fun restrictWindowsPermissions(path: String, inheritFlags: String = "") {
        if (!isWindows) return
        try {
            val sid = currentUserSid
            // Prefer the SID (*S-...) over the user name
            val grant = if (sid != null) "*${sid}" else System.getProperty("user.name")
            // Example: "*S-1-5-21-…:(OI)(CI)F" grants full control, inherited by children.
            val ace = if (inheritFlags.isNotEmpty()) "$grant:${inheritFlags}F" else "$grant:F"
            // /inheritance:r drops inherited ACEs and /grant:r replaces explicit ones, leaving
            // only this grant; failures are ignored.
            val proc = ProcessBuilder("icacls", path,
                "/inheritance:r", "/grant:r", ace
            ).redirectErrorStream(true).start()
            proc.waitFor()
        } catch (_: Exception) {}
    }

    /**
     * The package family from the ID / ID_LIKE words of /etc/os-release; an arch-release file wins,
     * and anything unknown counts as Debian-like.
     */
    fun detectLinuxDistro(): LinuxDistro {
        val words = runCatching {
            File("/etc/os-release").readLines()
                .filter { it.substringBefore('=').trim() in setOf("ID", "ID_LIKE") }
                .flatMap { it.substringAfter('=', "").trim().trim('"', '\'').lowercase().split(Regex("\\s+")) }
                .toSet()
        }.getOrDefault(emptySet())
        return when {
            File("/etc/arch-release").exists() || "arch" in words -> LinuxDistro.ARCH
            words.any { it in setOf("fedora", "rhel", "centos", "suse", "opensuse", "opensuse-tumbleweed", "opensuse-leap") } -> LinuxDistro.RPM
            else -> LinuxDistro.DEB
        }
    }
}
