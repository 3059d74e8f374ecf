package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Detects whether the current process is running as admin on Windows via JNA.
 *
 * Two detection methods:
 *   1. Token elevation check via OpenProcessToken / GetTokenInformation.
 *   2. Service Control Manager probe if the token check fails.
 *
 * Results are NOT cached — each call re-queries the OS.
 *
 * On non-Windows platforms [isAdministrator] always returns false.
 */
object WindowsElevation {

    /**
     * Values match the Windows SDK: the TOKEN_QUERY access right, the TokenElevation information
     * class and the SC_MANAGER_CREATE_SERVICE access right.
     */
    private const val TOKEN_QUERY                      = 8
    private const val TOKEN_INFORMATION_CLASS_TOKEN_ELEVATION = 20
    private const val SC_MANAGER_CREATE_SERVICE        = 2

    // ── JNA interfaces ─────────────────────────────────────────────────────────

    private interface Advapi32 : Library {
        fun OpenProcessToken(processHandle: Pointer, desiredAccess: Int, tokenHandle: PointerByReference): Boolean

        fun GetTokenInformation(
            tokenHandle: Pointer,
            tokenInformationClass: Int,
            tokenInformation: Pointer,
            tokenInformationLength: Int,
            returnLength: IntByReference,
        ): Boolean

        fun OpenSCManagerW(machineName: WString?, databaseName: WString?, desiredAccess: Int): Pointer?

        fun CloseServiceHandle(serviceHandle: Pointer): Boolean

        companion object {
            /**
             * Loaded on first access to the companion, so callers that return early on other
             * platforms never load the library.
             */
            val INSTANCE: Advapi32 = Native.load("Advapi32", Advapi32::class.java)
        }
    }

    private interface Kernel32 : Library {
        fun GetCurrentProcess(): Pointer

        fun CloseHandle(handle: Pointer): Boolean

        companion object {
            val INSTANCE: Kernel32 = Native.load("Kernel32", Kernel32::class.java)
        }
    }

    // ── Public API ──────────────────────────────────────────────────────────────

    /**
     * Returns `true` if the current process token is elevated, or, when that
     * cannot be determined, if the Service Control Manager can be opened with
     * create rights. Safe to call on any platform — returns `false`
     * immediately on non-Windows systems.
     *
     * Each call re-queries the OS; results are never cached.
     */
    fun isAdministrator(): Boolean {
        // Returning here means neither JNA library is ever loaded off Windows.
        if (!OsDetector.isWindows) return false

        val tokenResult = isAdministratorViaToken()
        // Null means the token check could not decide; only then does the SCM probe run.
        return tokenResult ?: isAdministratorViaRegistryProbe()
    }

    // ── Private helpers ─────────────────────────────────────────────────────────

    /**
     * Method 1: GetTokenInformation with TokenElevation.
     * Returns `null` if anything goes wrong so the caller can try the fallback.
     */
    private fun isAdministratorViaToken(): Boolean? {
        return runCatching {
            val tokenRef = PointerByReference()
            if (!Advapi32.INSTANCE.OpenProcessToken(
                    Kernel32.INSTANCE.GetCurrentProcess(),
                    TOKEN_QUERY,
                    tokenRef,
                )
            ) {
                System.err.println("[WindowsElevation] OpenProcessToken failed — falling back")
                // This returns straight out of the inline runCatching and skips getOrElse. No
                // token handle is open yet, so nothing needs closing.
                return null
            }

            try {
                // TOKEN_ELEVATION { DWORD TokenIsElevated }
                val buffer = Memory(4L)
                // Zeroed so a buffer the call never wrote reads as not elevated.
                buffer.setInt(0L, 0)
                val returnLength = IntByReference(0)
                val success = Advapi32.INSTANCE.GetTokenInformation(
                    tokenRef.value,
                    TOKEN_INFORMATION_CLASS_TOKEN_ELEVATION,
                    buffer,
                    4,
                    returnLength,
                )
                if (!success) {
                    System.err.println("[WindowsElevation] GetTokenInformation failed — falling back")
                    // The finally block still closes the token handle on this return.
                    return null
                }

                // Any nonzero TokenIsElevated value counts as elevated.
                val isElevated = buffer.getInt(0L) != 0
                System.err.println("[WindowsElevation] isAdministrator=$isElevated (TokenElevation=${buffer.getInt(0L)})")
                isElevated
            } finally {
                Kernel32.INSTANCE.CloseHandle(tokenRef.value)
            }
        }.getOrElse { ex ->
            System.err.println("[WindowsElevation] isAdministratorViaToken failed: ${ex.message} — falling back")
            null
        }
    }

    /**
     * Method 2: Try to open the Service Control Manager. If we can open it
     * with create rights, our token likely has admin privileges.
     */
    private fun isAdministratorViaRegistryProbe(): Boolean {
        return runCatching {
            val scm = Advapi32.INSTANCE.OpenSCManagerW(null, null, SC_MANAGER_CREATE_SERVICE)
            // Both a null and a zero pointer count as a failed open, so the answer is not admin.
            val result = scm != null && Pointer.nativeValue(scm) != 0L
            if (result) {
                // Only an opened handle is closed; result is true only when scm is non-null.
                Advapi32.INSTANCE.CloseServiceHandle(scm!!)
            }
            System.err.println("[WindowsElevation] SCManager probe → isAdministrator=$result")
            result
        }.getOrElse { ex ->
            System.err.println("[WindowsElevation] isAdministratorViaRegistryProbe failed: ${ex.message}")
            // Any exception counts as not admin, so this function never throws.
            false
        }
    }
}
