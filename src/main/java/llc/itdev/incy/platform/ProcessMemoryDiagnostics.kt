/*
 * Builds a one-line diagnostic string from JVM heap, CPU time, render API and thread count. On
 * Windows it also appends working set, private commit, handle count, GDI and USER object counts,
 * and the OS thread count. The native libraries load lazily and are null off Windows or when
 * loading fails. Each Windows probe degrades to "unavailable", "?", -1 or an empty string rather
 * than throwing.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Tlhelp32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.time.Duration

internal object ProcessMemoryDiagnostics {
    private interface Kernel32 : StdCallLibrary {
        fun K32GetProcessMemoryInfo(
            process: Pointer,
            counters: Pointer,
            size: Int,
        ): Int

        fun GetProcessHandleCount(process: Pointer, count: IntByReference): Int
    }

    private interface User32 : StdCallLibrary {
        fun GetGuiResources(process: Pointer, flags: Int): Int
    }

    /**
     * Stays null on non-Windows hosts or on a LinkageError, so every caller must handle null.
     */
    private val kernel32: Kernel32? by lazy {
        if (!OsDetector.isWindows) return@lazy null
        try {
            Native.load("kernel32", Kernel32::class.java)
        } catch (_: LinkageError) {
            null
        }
    }

    private val user32: User32? by lazy {
        if (!OsDetector.isWindows) return@lazy null
        try {
            Native.load("user32", User32::class.java)
        } catch (_: LinkageError) {
            null
        }
    }

    private fun windowsResources(): String =
        try {
            // Pseudo-handle for the current process
            val process = Pointer.createConstant(-1L)
            val handleCount = IntByReference()
            val handles =
                if (kernel32?.GetProcessHandleCount(process, handleCount) == 1) {
                    handleCount.value.toString()
                } else {
                    "?"
                }
            // Flag 0 counts GDI objects and flag 1 counts USER objects. Each falls back to -1 when
            // user32 is null.
            val gdiObjects = user32?.GetGuiResources(process, 0) ?: -1
            val userObjects = user32?.GetGuiResources(process, 1) ?: -1
            val osThreads = osThreadCount()?.toString() ?: "?"
            " handles=$handles gdiObjects=$gdiObjects " +
                "userObjects=$userObjects osThreads=$osThreads"
        } catch (_: Exception) {
            ""
        } catch (_: LinkageError) {
            ""
        }

    /**
     * Takes a snapshot of all processes and walks it until an entry's pid matches this process. It
     * returns null if the snapshot fails or no entry matches. It uses JNA's platform Kernel32
     * rather than the lazy instance above.
     */
    private fun osThreadCount(): Int? {
        val kernel = com.sun.jna.platform.win32.Kernel32.INSTANCE
        val snapshot =
            kernel.CreateToolhelp32Snapshot(
                Tlhelp32.TH32CS_SNAPPROCESS,
                WinDef.DWORD(0L),
            )
        if (snapshot == null || snapshot == WinNT.INVALID_HANDLE_VALUE) return null
        return try {
            val currentProcessId = ProcessHandle.current().pid()
            val entry = Tlhelp32.PROCESSENTRY32.ByReference()
            var hasEntry = kernel.Process32First(snapshot, entry)
            while (hasEntry) {
                if (entry.th32ProcessID.toLong() == currentProcessId) {
                    return entry.cntThreads.toInt()
                }
                hasEntry = kernel.Process32Next(snapshot, entry)
            }
            null
        } finally {
            // Runs on every exit path, including the early return from inside the loop, so the
            // snapshot handle is always closed.
            kernel.CloseHandle(snapshot)
        }
    }

    fun snapshot(): String {
        val runtime = Runtime.getRuntime()
        // Integer division truncates to whole MiB, so 157,286,400 bytes in use gives 150.
        val heapUsedMiB = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L
        val heapMaxMiB = runtime.maxMemory() / 1_048_576L
        // Reports 0 when the platform cannot supply the CPU duration.
        val cpuMillis = ProcessHandle.current().info().totalCpuDuration().orElse(Duration.ZERO).toMillis()
        val renderApi = System.getProperty("skiko.renderApi", "default")
        val threads = Thread.activeCount()
        val base =
            "pid=${ProcessHandle.current().pid()} jvmHeapMiB=$heapUsedMiB " +
                "jvmMaxMiB=$heapMaxMiB cpuTotalMs=$cpuMillis " +
                "renderApi=$renderApi jvmThreads=$threads"
        if (!OsDetector.isWindows) return base
        // The resources part begins with its own space, or is empty after a failure, so simple
        // concatenation keeps the separators right.
        return windowsMemory(base) + windowsResources()
    }

    private fun windowsMemory(base: String): String {
        return try {
            val active = kernel32 ?: return "$base processMemory=unavailable"
            val pointerSize = Native.SIZE_T_SIZE
            // Two DWORD fields followed by nine SIZE_T counters
            val layoutSize = 4 + 4 + pointerSize * 9
            Memory(layoutSize.toLong()).use { counters ->
                counters.clear()
                // The first DWORD holds the structure size. This tells the API that the buffer
                // uses the extended layout.
                counters.setInt(0, layoutSize)
                val process = Pointer.createConstant(-1L)
                val ok = active.K32GetProcessMemoryInfo(process, counters, layoutSize)
                // Because use is inline, this return exits windowsMemory itself, not just the
                // lambda.
                if (ok == 0) return "$base processMemory=unavailable"
                fun sizeT(index: Int): Long {
                    // Counters start after the two DWORDs. On 64-bit, index 1 sits at offset 16
                    // and index 8 at offset 72.
                    val offset = 8 + pointerSize * index
                    return if (pointerSize == 8) {
                        counters.getLong(offset.toLong())
                    } else {
                        // Masking treats the 32-bit value as unsigned, so counts above 2 GiB stay
                        // positive.
                        counters.getInt(offset.toLong()).toLong() and 0xFFFFFFFFL
                    }
                }
                // Index 1 is WorkingSetSize and index 8 is PrivateUsage in the extended layout.
                val workingSet = sizeT(1)
                val privateCommit = sizeT(8)
                "$base workingSetMiB=${workingSet / 1_048_576L} " +
                    "privateCommitMiB=${privateCommit / 1_048_576L}"
            }
        } catch (_: Exception) {
            "$base processMemory=unavailable"
        } catch (_: LinkageError) {
            "$base processMemory=unavailable"
        }
    }
}
