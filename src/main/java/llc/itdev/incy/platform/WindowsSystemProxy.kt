package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import org.json.JSONObject
import java.io.File

/**
 * Windows system proxy controller backed by the current user's Internet Settings registry values.
 */
object WindowsSystemProxy : ProxyController {
    private const val REG_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    // Exact Internet Settings value names captured/restored by SystemProxyJournal.
    private const val PROXY_ENABLE = "ProxyEnable"
    private const val PROXY_SERVER = "ProxyServer"
    private const val PROXY_OVERRIDE = "ProxyOverride"
    private const val AUTO_CONFIG_URL = "AutoConfigURL"

    // Internet Settings values the journal captures and restores.
    private val keys = setOf(PROXY_SERVER, PROXY_OVERRIDE, AUTO_CONFIG_URL, PROXY_ENABLE)
    private val baseBypass = listOf(
        "localhost",
        "127.*",
        "10.*",
    ) + (16..31).map { "172.$it.*" } + listOf("192.168.*", "<local>")

    /**
     * ProxyEnable is read as a DWORD and returned as its decimal string; every other key is read
     * as REG_SZ text. Returns null only when the value is absent (status 2).
     */
    private fun readSetting(key: String): String? {
        val type = if (key == PROXY_ENABLE) Advapi32.RRF_RT_REG_DWORD else Advapi32.RRF_RT_REG_SZ
        val advapi32 = Advapi32.INSTANCE
        val size = IntByReference()
        // First call passes a null buffer only to learn the required byte size into size.
        val sizeStatus = advapi32.RegGetValue(
            WinReg.HKEY_CURRENT_USER,
            REG_PATH,
            key,
            type,
            null,
            null as Pointer?,
            size,
        )
        if (sizeStatus == 2) return null // Missing values are legitimate and journaled as absent.
        if (sizeStatus != 0) throw Win32Exception(sizeStatus)

        // RegGetValue nominally reports WCHAR bytes for strings; reserve one extra character anyway.
        val bufferSize = size.value.toLong() + Native.WCHAR_SIZE.toLong()
        size.value = bufferSize.toInt()
        return Memory(bufferSize).use { buffer ->
            buffer.clear()
            val status = advapi32.RegGetValue(
                WinReg.HKEY_CURRENT_USER,
                REG_PATH,
                key,
                type,
                null,
                buffer,
                size,
            )
            if (status != 0) throw Win32Exception(status)
            if (key == PROXY_ENABLE) buffer.getInt(0).toString() else buffer.getWideString(0)
        }
    }

    /**
     * A null value deletes the registry value, so a journaled absence restores as absence.
     */
    private fun writeSetting(key: String, value: String?) {
        if (value == null) {
            try {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, REG_PATH, key)
            } catch (e: Win32Exception) {
                if (e.errorCode != 2) throw e // A value that is already absent is not an error.
            }
            return
        }
        if (key == PROXY_ENABLE) {
            // ProxyEnable values must be decimal integer text; anything else throws
            // NumberFormatException.
            Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, REG_PATH, key, value.toInt())
        } else {
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, REG_PATH, key, value)
        }
    }

    // Owns the shared journal lifecycle; Windows only supplies its registry driver.
    private val journal by lazy {
        val file = File(AppPaths.cacheDir, "win_proxy_snapshot.json")
        SystemProxyJournal(
            file = file,
            keys = keys,
            read = ::readSetting,
            write = ::writeSetting,
            notify = { WindowsNative.notifyProxyChanged() },
            legacyChanges = { snapshot ->
                // Reconstruct the current value only when migration runs.
                val prefs = AppPaths.preferencesFile
                val customBypass = if (prefs.exists()) {
                    org.json.JSONObject(prefs.readText()).optString("customProxyBypass")
                } else {
                    ""
                }
                val observed = keys.associateWith { readSetting(it) }
                legacyChanges(snapshot, observed, bypass(customBypass))
            },
            pairedKeys = setOf(PROXY_SERVER, PROXY_ENABLE, AUTO_CONFIG_URL),
        )
    }

    override fun enable(mixedPort: Int, customBypass: String) {
        require(mixedPort in 1..65535)
        // Insertion order is kept so ProxyEnable is written last, after the server, bypass and PAC
        // URL it turns on.
        journal.apply(
            linkedMapOf(
                PROXY_SERVER to "127.0.0.1:$mixedPort",
                PROXY_OVERRIDE to bypass(customBypass),
                AUTO_CONFIG_URL to null,
                PROXY_ENABLE to "1",
            ),
        )
    }

    override fun disable() = journal.restore()

    fun restoreOnStartupIfStale() {
        if (!OsDetector.isWindows) return
        try {
            // onlyStale lets the journal postpone restoring a proxy whose writer is still running.
            journal.restore(onlyStale = true)
        } catch (_: Exception) {
            // Startup continues; the journal is kept for a later retry.
            System.err.println("[WindowsSystemProxy] Startup proxy recovery failed; journal retained")
        }
    }

    /**
     * Splits on ';', ',' and line breaks, trims, drops blanks and removes duplicates. Example: "
     * a.com,b.com;a.com" gives the base list followed by ";a.com;b.com".
     */
    internal fun bypass(customBypass: String): String {
        val custom = customBypass.split(';', ',', '\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }
        return (baseBypass + custom).distinct().joinToString(";")
    }

    /**
     * Migrates the previous OS-specific Windows snapshot only when the proxy it recorded is
     * still current. The returned changes follow the generic journal's restore rules.
     */
    internal fun legacyChanges(
        snapshot: org.json.JSONObject,
        observed: Map<String, String?>,
        expectedBypass: String,
    ): List<SystemProxyJournal.ProxyChange> {
        if (!snapshot.has("proxyEnable")) error("Invalid legacy Windows proxy snapshot")
        val baseline = linkedMapOf(
            PROXY_ENABLE to snapshot.getInt("proxyEnable").toString(),
            PROXY_SERVER to snapshot.legacyOriginalValue("proxyServer"),
            PROXY_OVERRIDE to snapshot.legacyOriginalValue("proxyOverride"),
            AUTO_CONFIG_URL to snapshot.legacyOriginalValue("autoConfigURL"),
        )
        val owned = observed[PROXY_SERVER]
        val ownedPort = owned?.removePrefix("127.0.0.1:")?.toIntOrNull()
        if (ownedPort == null || ownedPort !in 1..65535 || owned != "127.0.0.1:$ownedPort" ||
            observed[PROXY_ENABLE] != "1" || observed[PROXY_OVERRIDE] != expectedBypass ||
            observed[AUTO_CONFIG_URL] != null && observed[AUTO_CONFIG_URL] != baseline[AUTO_CONFIG_URL]
        ) return emptyList()
        // Only keys whose snapshot value differs from the current value produce a change.
        return baseline.mapNotNull { (key, restored) ->
            val current = observed[key]
            if (restored == current) null else SystemProxyJournal.ProxyChange(key, restored, current)
        }
    }

    // A missing or null JSON value stands for an absent registry value.
    private fun org.json.JSONObject.legacyOriginalValue(key: String): String? =
        if (isNull(key)) null else getString(key)
}
