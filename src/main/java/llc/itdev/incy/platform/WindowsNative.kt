package llc.itdev.incy.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.win32.StdCallLibrary
import java.io.File

/**
 * The Windows native calls of the platform layer. Each returns null (or nothing) on failure
 * instead of throwing; none of them loads a native library until it is called.
 */
internal object WindowsNative {
    data class NativeProcess(val pid: Int, val name: String, val path: String)

    /** The wininet call that tells running programs the proxy settings changed. */
    private interface WinInet : StdCallLibrary {
        fun InternetSetOptionW(internet: Pointer?, option: Int, buffer: Pointer?, length: Int): Boolean
    }

    private val wininet by lazy { Native.load("wininet", WinInet::class.java) }

    private const val INTERNET_OPTION_REFRESH = 37
    private const val INTERNET_OPTION_SETTINGS_CHANGED = 39

    fun listProcesses(): List<NativeProcess>? = runCatching {
        ProcessHandle.allProcesses().use { stream ->
            stream.toList().mapNotNull { handle ->
                val path = handle.info().command().orElse(null) ?: return@mapNotNull null
                NativeProcess(handle.pid().toInt(), File(path).name, path)
            }
        }
    }.getOrNull()

    fun dpapiProtect(data: ByteArray): ByteArray? = runCatching { Crypt32Util.cryptProtectData(data) }.getOrNull()

    fun dpapiUnprotect(data: ByteArray): ByteArray? = runCatching { Crypt32Util.cryptUnprotectData(data) }.getOrNull()

    fun notifyProxyChanged() {
        runCatching {
            wininet.InternetSetOptionW(null, INTERNET_OPTION_SETTINGS_CHANGED, null, 0)
            wininet.InternetSetOptionW(null, INTERNET_OPTION_REFRESH, null, 0)
        }
    }

    fun currentUserSid(): String? = runCatching { ScheduledTaskAutostart.currentSid() }.getOrNull()

    /** The target of the shortcut [file], through the shell's automation object. */
    fun resolveShortcut(file: File): String? = runCatching {
        val init = Ole32.INSTANCE.CoInitializeEx(null, 0)
        try {
            ComDispatchObject("WScript.Shell").use { shell ->
                shell.objectCall("CreateShortcut", file.absolutePath).use { it.stringProperty("TargetPath") }
            }
        } finally {
            if (init.toInt() >= 0) Ole32.INSTANCE.CoUninitialize()
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
