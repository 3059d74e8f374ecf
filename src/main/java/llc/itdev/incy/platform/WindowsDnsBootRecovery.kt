/*
 * Serializes DNS recovery work across processes with a system-wide named mutex, and deletes a
 * per-install scheduled task when the registry shows it exists. The task name is tied to the cache
 * directory, so installs with different cache paths look for different tasks. Disarming first
 * checks the Task Scheduler registry tree, then runs schtasks, and accepts a nonzero exit only if
 * the task is gone afterwards.
 */
package llc.itdev.incy.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File
import java.security.MessageDigest

/** Removes the legacy DNS recovery scheduled task and serializes recovery work across processes. */
internal class WindowsDnsBootRecovery {
    /**
     * Loaded lazily, so constructing this class does no native loading until a lock is first
     * taken.
     */
    private val kernel by lazy<Kernel> { Native.load("kernel32", Kernel::class.java) }
    /**
     * Suffix is the first 8 bytes of the SHA-256 of the canonical cache path (UTF-8), as 16
     * lowercase hex digits; negative bytes format as two digits, e.g. -1 becomes ff.
     */
    private val taskName by lazy {
        "INCY DNS recovery-" + MessageDigest.getInstance("SHA-256")
            .digest(AppPaths.cacheDir.canonicalPath.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it) }
    }
    private val registry by lazy<Registry> { Native.load("advapi32", Registry::class.java) }

    /**
     * Serializes every DNS recovery operation across processes with a named mutex.
     * The wait is bounded to 30 seconds; failure to acquire the lock throws.
     */
    fun <T> locked(block: () -> T): T {
        // With initial owner false this creates the mutex or opens the one another process already
        // made, without acquiring it; the Global prefix spans sessions.
        val handle = kernel.CreateMutexW(null, false, WString(MUTEX))
            ?: error("Cannot lock DNS recovery")
        // Set only after a successful wait, so finally never releases a mutex this thread does not
        // hold.
        var owned = false
        try {
            // WAIT_ABANDONED still hands over ownership after a holder died; a timeout or failure
            // throws before block runs.
            val wait = kernel.WaitForSingleObject(handle, 30_000)
            // 0 = WAIT_OBJECT_0, 128 = WAIT_ABANDONED
            check(wait == 0 || wait == 128) { "DNS recovery lock unavailable ($wait)" }
            owned = true
            return block()
        } finally {
            // Release comes before close; the handle is closed on every path.
            if (owned) kernel.ReleaseMutex(handle)
            kernel.CloseHandle(handle)
        }
    }

    /**
     * No-op when the task's registry key is absent.
     */
    fun disarm() {
        if (!taskExists()) return
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val process = ProcessBuilder(
            File(systemRoot, "System32/schtasks.exe").absolutePath,
            "/Delete",
            "/TN",
            taskName,
            "/F"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            check(process.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) {
                "Legacy DNS task removal timed out"
            }
            // A failed exit code is tolerated if the task no longer exists, e.g. removed
            // concurrently.
            if (process.exitValue() != 0) check(!taskExists()) {
                "Legacy DNS task removal failed (${process.exitValue()})"
            }
        } finally {
            if (process.isAlive) process.destroyForcibly()
        }
    }
    private fun taskExists(): Boolean {
        val opened = PointerByReference()
        val path = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Schedule\\TaskCache\\Tree\\$taskName"
        // HKEY_LOCAL_MACHINE, sign-extended
        val hklm = Pointer.createConstant(-2147483646L)
        // Read-only open under HKLM; status 2 means the key is missing, any other nonzero status
        // throws.
        val status = registry.RegOpenKeyExW(hklm, WString(path), 0, 0x0001, opened)
        if (status == 2) return false
        check(status == 0) { "Cannot inspect legacy DNS task ($status)" }
        registry.RegCloseKey(opened.value)
        return true
    }

    private interface Kernel : StdCallLibrary {
        fun CreateMutexW(attributes: Pointer?, owner: Boolean, name: WString): Pointer?
        fun WaitForSingleObject(handle: Pointer, milliseconds: Int): Int
        fun ReleaseMutex(handle: Pointer): Boolean
        fun CloseHandle(handle: Pointer): Boolean
    }

    private interface Registry : StdCallLibrary {
        fun RegOpenKeyExW(key: Pointer, path: WString, options: Int, access: Int, result: PointerByReference): Int
        fun RegCloseKey(key: Pointer): Int
    }

    companion object {
        const val MUTEX = "Global\\INCY.DnsRecovery"
    }
}
