/*
 * Reads, writes and deletes one string value under a key of the current user's registry hive,
 * calling advapi32 through JNA. Each public method goes through withKey, which opens or creates
 * the key, runs one block on the handle and closes the handle afterwards. read queries the value
 * twice: first for its type and byte size, then for its data, which it decodes as UTF-16LE with
 * trailing NULs dropped. A missing key or value reads as null and makes delete do nothing. Any
 * other nonzero result code becomes an IllegalStateException.
 */
package llc.itdev.incy.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/**
 * Windows autostart via Registry:
 * HKCU\Software\Microsoft\Windows\CurrentVersion\Run\INCY
 */
class WindowsRunRegistry(
    private val subKey: String = "Software\\Microsoft\\Windows\\CurrentVersion\\Run",
    private val name: String = "INCY"
) : SingleValueStore {

    /**
     * The library is loaded on first use, not when the object is built. A LinkageError from
     * loading is rethrown as IllegalStateException.
     */
    private val api: RegistryApi by lazy {
        try {
            Native.load("advapi32", RegistryApi::class.java)
        } catch (e: LinkageError) {
            throw IllegalStateException("Cannot load Windows registry API", e)
        }
    }

    /**
     * This is the predefined hive handle, so it is used as a constant pointer and is never closed.
     */
    private val currentUser: Pointer = Pointer.createConstant(HKEY_CURRENT_USER)

    private fun checkResult(code: Int) {
        if (code != ERROR_SUCCESS) {
            throw IllegalStateException("Windows registry error $code (INCY autostart)")
        }
    }

    /**
     * Returns null only when opening without create finds no key. Otherwise it returns whatever
     * the block returns, which may itself be null.
     */
    private fun <T> withKey(
        create: Boolean,
        access: Int,
        block: (Pointer) -> T,
    ): T? {
        val ref = PointerByReference()
        val result = if (create) {
            api.RegCreateKeyExW(
                currentUser,
                WString(subKey),
                0,
                null,
                0,
                access,
                null,
                ref,
                null,
            )
        } else {
            api.RegOpenKeyExW(currentUser, WString(subKey), 0, access, ref)
        }
        // Only the open path treats a missing key as absence. Creating makes the key instead.
        if (!create && result == ERROR_FILE_NOT_FOUND) {
            return null
        }
        // The result is checked before the block runs because ref.value holds a handle only on
        // success. The finally closes the key even if the block throws.
        checkResult(result)
        return try {
            block(ref.value)
        } finally {
            api.RegCloseKey(ref.value)
        }
    }

    override fun read(): String? = withKey(create = false, access = KEY_QUERY_VALUE) { key ->
        val typeRef = IntByReference()
        val sizeRef = IntByReference()
        // Passing null data fills only the type and the byte size.
        val query = api.RegQueryValueExW(
            key,
            WString(name),
            null,
            typeRef,
            null,
            sizeRef,
        )
        if (query == ERROR_FILE_NOT_FOUND) return@withKey null
        checkResult(query)
        // A value of any type other than REG_SZ is treated as absent.
        if (typeRef.value != REG_SZ) return@withKey null
        val size = sizeRef.value
        // The size is in bytes, so this cap allows at most 32768 UTF-16 units.
        if (size < 0 || size >= 65537) {
            throw IllegalStateException("Invalid INCY startup registry value size")
        }

        val data = ByteArray(sizeRef.value)
        checkResult(
            api.RegQueryValueExW(
                key,
                WString(name),
                null,
                typeRef,
                data,
                sizeRef,
            ),
        )
        // The value can change between the two queries. A different type, or a size larger than
        // the buffer, is rejected.
        if (typeRef.value != REG_SZ || sizeRef.value !in 0..data.size) {
            throw IllegalStateException("INCY startup value changed while reading")
        }

        String(data, 0, sizeRef.value, Charsets.UTF_16LE).trimEnd('\u0000')
    }

    override fun write(value: String) {
        // create is true so that a missing key is made. The block's Unit result is discarded.
        withKey(create = true, access = KEY_SET_VALUE) { key ->
            val bytes = (value + "\u0000").toByteArray(Charsets.UTF_16LE)
            checkResult(
                api.RegSetValueExW(
                    key,
                    WString(name),
                    0,
                    REG_SZ,
                    bytes,
                    bytes.size,
                ),
            )
        }
    }

    override fun delete() {
        // A missing key makes withKey return null before the block runs. A missing value is
        // ignored, so a repeated delete succeeds.
        withKey(create = false, access = KEY_SET_VALUE) { key ->
            val result = api.RegDeleteValueW(key, WString(name))
            if (result != ERROR_FILE_NOT_FOUND) {
                checkResult(result)
            }
        }
    }

    /**
     * The parameter order and types must match the Win32 functions, because JNA binds the
     * functions by name.
     */
    private interface RegistryApi : StdCallLibrary {
        fun RegOpenKeyExW(
            key: Pointer,
            subKey: WString,
            options: Int,
            samDesired: Int,
            result: PointerByReference,
        ): Int

        fun RegCreateKeyExW(
            key: Pointer,
            subKey: WString,
            reserved: Int,
            lpClass: Pointer?,
            options: Int,
            samDesired: Int,
            securityAttributes: Pointer?,
            result: PointerByReference,
            disposition: IntByReference?,
        ): Int

        fun RegQueryValueExW(
            key: Pointer,
            valueName: WString,
            reserved: Pointer?,
            type: IntByReference,
            data: ByteArray?,
            size: IntByReference,
        ): Int

        fun RegSetValueExW(
            key: Pointer,
            valueName: WString,
            reserved: Int,
            type: Int,
            data: ByteArray,
            size: Int,
        ): Int

        fun RegDeleteValueW(key: Pointer, valueName: WString): Int

        fun RegCloseKey(key: Pointer): Int
    }

    /**
     * These are the Win32 numeric values that the calls above pass in or compare against.
     */
    private companion object {
        private const val HKEY_CURRENT_USER = -0x7FFFFFFFL
        private const val KEY_QUERY_VALUE = 0x0001
        private const val KEY_SET_VALUE = 0x0002
        private const val ERROR_SUCCESS = 0
        private const val ERROR_FILE_NOT_FOUND = 2
        private const val REG_SZ = 1
    }
}
