/*
 * Derives a stable per-machine identifier and a UUID-shaped hardware id, and caches each in its
 * own file under the config directory. The device id is a SHA-256 hex hash of the OS machine id,
 * hostname, OS name, architecture and user name joined with "|". The hwid is a second SHA-256 over
 * a seed that embeds the device id, formatted as 8-4-4-4-12 uppercase hex. Both are computed once
 * through lazies, so reading hwid forces the device id first, and a stored file takes precedence
 * over recomputing.
 */
package llc.itdev.incy.util

import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object DeviceId {
    private val idFile = File(AppPaths.configDir, "device_id")
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads compute and write the id
     * only once.
     */
    private val deviceIdLazy = lazy { loadOrCreateDeviceId() }
    private val hwidLazy = lazy { loadOrCreateHwid() }

    val hwid: String get() = hwidLazy.value

    private fun buildFingerprint(): String {
        val parts = mutableListOf<String>()

        if (OsDetector.isWindows) {
            try {
                val proc = ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true).start()
                val output = proc.inputStream.bufferedReader().readText()
                proc.waitFor()
                // Keeps the reg output line naming the value and takes the text after the type
                // marker, e.g. "MachineGuid    REG_SZ    abc" gives "abc".
                val guid = output.lines().firstOrNull { it.contains("MachineGuid") }
                    ?.substringAfter("REG_SZ")?.trim()
                if (!guid.isNullOrEmpty()) parts.add(guid)
            } catch (_: Exception) {}
        } else {
            try {
                val machineId = java.io.File("/etc/machine-id").readText().trim()
                if (machineId.isNotEmpty()) parts.add(machineId)
            } catch (_: Exception) {}
        }

        try {
            val hostname = if (OsDetector.isWindows) {
                System.getenv("COMPUTERNAME") ?: ""
            } else {
                // The environment variable wins; /etc/hostname is read only when it is unset.
                System.getenv("HOSTNAME") ?: try {
                    java.io.File("/etc/hostname").readText().trim()
                } catch (_: Exception) { "" }
            }
            if (hostname.isNotEmpty()) parts.add(hostname)
        } catch (_: Exception) {}

        // These properties are added even when blank, so for example "id|host|Linux|amd64|bob" is
        // what gets hashed.
        parts.add(System.getProperty("os.name") ?: "")
        parts.add(System.getProperty("os.arch") ?: "")
        parts.add(System.getProperty("user.name") ?: "")

        return if (parts.isNotEmpty()) sha256Hex(parts.joinToString("|")) else UUID.randomUUID().toString().replace("-", "")
    }

    private fun sha256Hex(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
            hash.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            // Fallback yields hashCode in hex, left-padded with zeros to 16 characters.
            input.hashCode().toString(16).padStart(16, '0')
        }
    }

    private fun sha256Uuid(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
            // The 32-byte hash gives 64 hex digits; only the first 32 are used, grouped 8-4-4-4-12
            // into 36 characters.
            val hex = hash.joinToString("") { "%02X".format(it) }
            "${hex.substring(0,8)}-${hex.substring(8,12)}-${hex.substring(12,16)}-${hex.substring(16,20)}-${hex.substring(20,32)}"
        } catch (_: Exception) {
            UUID.randomUUID().toString().uppercase()
        }
    }

    private fun readStoredId(): String? {
        return try {
            if (idFile.exists()) idFile.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (_: Exception) { null }
    }

    private fun loadOrCreateDeviceId(): String {
        // A stored id is returned as-is, even if the machine's details have changed since.
        readStoredId()?.let { return it }

        val id = buildFingerprint()
        // Write failures are ignored; the id is still returned but is recomputed on the next run.
        try { idFile.parentFile?.mkdirs(); idFile.writeText(id) } catch (_: Exception) {}
        return id
    }

    private fun loadOrCreateHwid(): String {
        val hwidFile = File(AppPaths.configDir, "hwid")
        val stored = try {
            if (hwidFile.exists()) hwidFile.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (_: Exception) { null }
        // A stored hwid is reused only if it has the 36-character dashed shape sha256Uuid
        // produces; anything else is regenerated and overwritten.
        if (stored != null && stored.length == 36 && stored.contains('-')) return stored

        // Reading deviceIdLazy may itself read or create the device_id file.
        val seed = "incy_hwid_${deviceIdLazy.value}"
        val hwid = sha256Uuid(seed)
        try { hwidFile.parentFile?.mkdirs(); hwidFile.writeText(hwid) } catch (_: Exception) {}
        return hwid
    }
}
