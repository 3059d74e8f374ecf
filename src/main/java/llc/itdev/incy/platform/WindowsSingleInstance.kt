package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.security.MessageDigest

/**
 * Single-instance lock for Windows.
 *
 * The primary creates a Named Event via Kernel32.CreateEventW. If GetLastError
 * returns ERROR_ALREADY_EXISTS another instance is running and we are a
 * secondary; otherwise the caller is primary.
 *
 * A secondary forwards its URL through a named shared-memory block
 * (CreateFileMappingW + MapViewOfFile) and SetEvent() on the same named event.
 *
 * Handles are held in `ownedEventHandle` / `ownedMappingHandle` until [release].
 */
object WindowsSingleInstance {

    // Named after an MD5 hash of the process command, so different executables
    // get separate event/shm names.
    private val eventName: String by lazy { computeKey() }
    /**
     * The mapping name derives from the event name, so both sides reach the same shared memory.
     */
    private val mappingName: String by lazy { "${eventName}_argv" }

    private const val EVENT_MODIFY_STATE = 0x00000002
    private const val SYNCHRONIZE = 0x00100000
    private const val ERROR_ALREADY_EXISTS = 183
    private const val FILE_MAP_READ = 0x00000004
    private const val FILE_MAP_WRITE = 0x00000002
    private const val PAGE_READWRITE = 0x00000004
    private const val INFINITE = -1
    private const val WAIT_OBJECT_0 = 0
    /**
     * The mapping size; the first 4 bytes hold the length, leaving 65,532 for the payload.
     */
    private const val SHARED_MEM_BYTES = 64 * 1024

    @Volatile private var ownedEventHandle: Pointer? = null
    @Volatile private var ownedMappingHandle: Pointer? = null

    /**
     * @return true if this process acquires the lock (we are primary).
     *         false if an instance already exists on this machine.
     */
    fun acquire(): Boolean {
        if (!OsDetector.isWindows) return true
        return try {
            // Auto-reset and initially unsignalled, so each SetEvent wakes the listener once.
            val event = Kernel32.INSTANCE.CreateEventW(
                Pointer.NULL, false, false, WString(eventName)
            )
            val err = Native.getLastError()
            // Last error is read right after the call, before anything else can overwrite it.
            if (event == null || Pointer.nativeValue(event) == 0L) {
                // Couldn't create the event — behave as primary.
                System.err.println("[WindowsSingleInstance] CreateEventW failed: $err — proceeding as primary")
                // When no event can be made, every process runs as primary rather than none.
                return true
            }
            // A handle is still returned when the event exists; it is kept so send can signal
            // without reopening by name.
            if (err == ERROR_ALREADY_EXISTS) {
                // Object already exists; we got a handle to it, but we are secondary.
                ownedEventHandle = event
                System.err.println("[WindowsSingleInstance] Secondary detected (named event already exists)")
                false
            } else {
                ownedEventHandle = event
                System.err.println("[WindowsSingleInstance] Primary acquired (event=$eventName)")
                true
            }
        } catch (e: Throwable) {
            // Any failure also falls back to primary, so a broken lock never blocks startup.
            System.err.println("[WindowsSingleInstance] acquire failed: ${e.message} — proceeding as primary")
            true
        }
    }

    /**
     * Writes [url] into the shared memory mapping and signals the primary's wait
     * via SetEvent. Typically called after [acquire] returned false.
     */
    fun send(url: String): Boolean {
        if (!OsDetector.isWindows) return false
        return try {
            // CreateFileMapping creates or opens the named mapping with the same call.
            val mapping = Kernel32.INSTANCE.CreateFileMappingW(
                Pointer(-1L),  // INVALID_HANDLE_VALUE ⇒ pagefile-backed shm
                Pointer.NULL,
                PAGE_READWRITE,
                0,
                SHARED_MEM_BYTES,
                WString(mappingName)
            )
            if (mapping == null || Pointer.nativeValue(mapping) == 0L) {
                System.err.println("[WindowsSingleInstance] CreateFileMapping failed: ${Native.getLastError()}")
                return false
            }
            // Always close the mapping handle, even if MapViewOfFile or
            // writing fails.
            try {
                val view = Kernel32.INSTANCE.MapViewOfFile(
                    mapping, FILE_MAP_WRITE, 0, 0, SHARED_MEM_BYTES
                )
                if (view == null || Pointer.nativeValue(view) == 0L) {
                    System.err.println("[WindowsSingleInstance] MapViewOfFile failed: ${Native.getLastError()}")
                    return false
                }
                try {
                    // Layout: [int32 length][UTF-8 bytes]. Cap url to slot minus header.
                    val urlBytes = url.toByteArray(Charsets.UTF_8)
                    val maxPayload = SHARED_MEM_BYTES - 4
                    // Example: a 70,000-byte URL is cut to 65,532 bytes, which can split a UTF-8
                    // sequence at the end.
                    val payload = if (urlBytes.size > maxPayload) urlBytes.copyOf(maxPayload) else urlBytes
                    // Only the length prefix is written; bytes after the payload keep any earlier
                    // contents, and the reader uses only the prefix.
                    view.setInt(0, payload.size)
                    view.write(4L, payload, 0, payload.size)
                } finally {
                    // The view is unmapped before the event is signalled, so the written bytes are
                    // in the mapping when the listener wakes.
                    Kernel32.INSTANCE.UnmapViewOfFile(view)
                }

                // Signal the primary. If no event handle is cached (acquire()
                // wasn't called), open the named event instead.
                var event = ownedEventHandle
                if (event == null) {
                    // Opening by name needs only EVENT_MODIFY_STATE, which is enough for SetEvent.
                    event = Kernel32.INSTANCE.OpenEventW(EVENT_MODIFY_STATE, false, WString(eventName))
                }
                // The URL is still written when no event can be opened; it then waits in the
                // mapping until a later signal.
                if (event != null && Pointer.nativeValue(event) != 0L) {
                    Kernel32.INSTANCE.SetEvent(event)
                    System.err.println("[WindowsSingleInstance] Forwarded url=${url.take(60)}${if (url.length > 60) "…" else ""}")
                }
            } finally {
                // The named mapping object stays alive while the primary holds its own handle from
                // listenForUrls.
                Kernel32.INSTANCE.CloseHandle(mapping)
            }
            // True means the data was written, even when no event was found to signal.
            true
        } catch (e: Throwable) {
            System.err.println("[WindowsSingleInstance] send failed: ${e.message}")
            false
        }
    }

    /**
     * Spawns a daemon thread that waits on the named event. On each
     * signal it reads any pending URL from the shared-memory mapping, clears
     * it (so a duplicate signal doesn't re-process the same URL), and invokes
     * [onUrl] with the string (possibly empty).
     *
     * Requires [acquire] to have been called first.
     */
    fun listenForUrls(onUrl: (String) -> Unit) {
        if (!OsDetector.isWindows) return
        val mapping = Kernel32.INSTANCE.CreateFileMappingW(
            Pointer(-1L),
            Pointer.NULL,
            PAGE_READWRITE,
            0,
            SHARED_MEM_BYTES,
            WString(mappingName)
        )
        if (mapping == null || Pointer.nativeValue(mapping) == 0L) {
            System.err.println("[WindowsSingleInstance] listen: CreateFileMapping failed: ${Native.getLastError()}")
            return
        }
        // The primary keeps this handle open so the named mapping outlives each secondary's
        // short-lived handle.
        ownedMappingHandle = mapping
        val event = ownedEventHandle
            ?: run {
                System.err.println("[WindowsSingleInstance] listen: no event handle — call acquire() first")
                return
            }

        // Daemon, so the listener never keeps the JVM alive.
        Thread({
            while (true) {
                try {
                    // Waits without a timeout; a failed or abandoned wait ends the thread for
                    // good.
                    val rc = Kernel32.INSTANCE.WaitForSingleObject(event, INFINITE)
                    if (rc != WAIT_OBJECT_0) {
                        System.err.println("[WindowsSingleInstance] WaitForSingleObject returned $rc, exiting listener")
                        return@Thread
                    }
                    val url = readSharedUrlAndClear(mapping)
                    // onUrl runs on the listener thread and may receive "" when the slot was empty
                    // or could not be mapped.
                    onUrl(url)
                } catch (e: Throwable) {
                    System.err.println("[WindowsSingleInstance] listener iteration failed: ${e.message}")
                    // A short pause stops a repeating failure from spinning the CPU.
                    Thread.sleep(200)
                }
            }
        }, "WinSingleInstanceListener").apply { isDaemon = true }.start()
    }

    /** Reads the url from the shared mapping and clears the length prefix. */
    private fun readSharedUrlAndClear(mapping: Pointer): String {
        val view = Kernel32.INSTANCE.MapViewOfFile(
            mapping, FILE_MAP_READ or FILE_MAP_WRITE, 0, 0, SHARED_MEM_BYTES
        )
        if (view == null || Pointer.nativeValue(view) == 0L) return ""
        return try {
            // The length prefix comes from another process, so it is clamped to the payload area;
            // a negative value reads as empty and anything over 65532 reads as 65532 bytes.
            val len = view.getInt(0).coerceIn(0, SHARED_MEM_BYTES - 4)
            // An empty slot is returned without writing, so duplicate signals read nothing.
            if (len == 0) ""
            else {
                val bytes = ByteArray(len)
                view.read(4L, bytes, 0, len)
                // Clear so a stale signal doesn't re-deliver the same URL.
                view.setInt(0, 0)
                String(bytes, Charsets.UTF_8)
            }
        } finally {
            Kernel32.INSTANCE.UnmapViewOfFile(view)
        }
    }

    /** Closes any owned handles. */
    fun release() {
        ownedEventHandle?.let { Kernel32.INSTANCE.CloseHandle(it) }
        ownedMappingHandle?.let { Kernel32.INSTANCE.CloseHandle(it) }
        // Fields are cleared after closing so a second release does not close the same handles
        // twice.
        ownedEventHandle = null
        ownedMappingHandle = null
    }

    private fun computeKey(): String {
        // A missing or unreadable command path falls back to a fixed name, so all such processes
        // share one lock.
        val raw = runCatching { ProcessHandle.current().info().command().orElse("") }.getOrDefault("")
        val stable = raw.ifEmpty { "incy-default" }
        val md5 = MessageDigest.getInstance("MD5")
        val bytes = md5.digest(stable.toByteArray(Charsets.UTF_8))
        // Hex of the 16-byte digest gives a 32-character name with no backslashes, which kernel
        // object names reserve.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    @Suppress("FunctionName")
    private interface Kernel32 : Library {
        fun CreateEventW(
            lpEventAttributes: Pointer?,
            manualReset: Boolean,
            initialState: Boolean,
            lpName: WString?
        ): Pointer?

        fun OpenEventW(
            dwDesiredAccess: Int,
            bInheritHandle: Boolean,
            lpName: WString?
        ): Pointer?

        fun SetEvent(hEvent: Pointer?): Boolean

        fun WaitForSingleObject(hHandle: Pointer?, dwMilliseconds: Int): Int

        fun CreateFileMappingW(
            hFile: Pointer?,
            lpFileMappingAttributes: Pointer?,
            flProtect: Int,
            dwMaximumSizeHigh: Int,
            dwMaximumSizeLow: Int,
            lpName: WString?
        ): Pointer?

        fun MapViewOfFile(
            hFileMappingObject: Pointer?,
            dwDesiredAccess: Int,
            dwFileOffsetHigh: Int,
            dwFileOffsetLow: Int,
            dwNumberOfBytesToMap: Int
        ): Pointer?

        fun UnmapViewOfFile(lpBaseAddress: Pointer?): Boolean

        fun CloseHandle(hObject: Pointer?): Boolean

        fun GetLastError(): Int

        companion object {
            val INSTANCE: Kernel32 = Native.load("Kernel32", Kernel32::class.java)
        }
    }
}
