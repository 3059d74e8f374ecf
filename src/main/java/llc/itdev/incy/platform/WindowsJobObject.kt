/*
 * Ties child processes to this JVM's lifetime on Windows by placing them in a single Job Object
 * set to kill its members when its last handle closes. The first call to assignProcessByPid or
 * assign creates that job under a lock, writes the extended limit structure into native memory and
 * stores the handle in a volatile field that all later calls share. Each assignment then opens the
 * target process with terminate and quota rights, adds it to the job and closes the process handle
 * again. Every failure path logs to stderr and returns null or false instead of throwing.
 */
package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Creates a Windows Job Object with JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE and
 * assigns processes to it by pid. When the job handle is closed, e.g. when
 * this JVM exits, Windows kills every process in the job.
 *
 * Only used on Windows; on other platforms the JNA interface is never loaded.
 */
object WindowsJobObject {

    private const val JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x2000
    private const val JOB_OBJECT_EXTENDED_LIMIT_INFORMATION = 9

    private interface Kernel32 : Library {
        fun CreateJobObjectW(jobAttributes: Pointer?, name: String?): Pointer?

        fun SetInformationJobObject(
            jobObject: Pointer,
            jobObjectInformationClass: Int,
            jobObjectInformation: Pointer,
            jobObjectInformationLength: Int,
        ): Boolean

        fun OpenProcess(desiredAccess: Int, inheritHandle: Boolean, processId: Int): Pointer?

        fun AssignProcessToJobObject(jobObject: Pointer, processHandle: Pointer): Boolean

        fun CloseHandle(handle: Pointer): Boolean

        fun GetLastError(): Int

        companion object {
            val INSTANCE: Kernel32 = Native.load("Kernel32", Kernel32::class.java)
        }
    }

    /** Minimal JOBOBJECT_BASIC_LIMIT_INFORMATION layout. */
    class JobObjectBasicLimitInformation : Structure() {
        /**
         * Field types and the order in getFieldOrder decide the native offsets JNA computes, so
         * they must mirror the Windows structure; limitFlags is the only field this code sets.
         */
        @JvmField var perProcessUserTimeLimit: Long = 0
        @JvmField var perJobUserTimeLimit: Long = 0
        @JvmField var limitFlags: Int = 0
        @JvmField var minimumWorkingSetSize: Long = 0
        @JvmField var maximumWorkingSetSize: Long = 0
        @JvmField var activeProcessLimit: Int = 0
        @JvmField var affinity: Long = 0
        @JvmField var priorityClass: Int = 0
        @JvmField var schedulingClass: Int = 0

        override fun getFieldOrder(): List<String> = listOf(
            "perProcessUserTimeLimit",
            "perJobUserTimeLimit",
            "limitFlags",
            "minimumWorkingSetSize",
            "maximumWorkingSetSize",
            "activeProcessLimit",
            "affinity",
            "priorityClass",
            "schedulingClass",
        )
    }

    /** Minimal IO_COUNTERS layout (needed to keep the struct size correct). */
    class IoCounters : Structure() {
        @JvmField var readOperationCount: Long = 0
        @JvmField var writeOperationCount: Long = 0
        @JvmField var otherOperationCount: Long = 0
        @JvmField var readTransferCount: Long = 0
        @JvmField var writeTransferCount: Long = 0
        @JvmField var otherTransferCount: Long = 0

        override fun getFieldOrder(): List<String> = listOf(
            "readOperationCount",
            "writeOperationCount",
            "otherOperationCount",
            "readTransferCount",
            "writeTransferCount",
            "otherTransferCount",
        )
    }

    /** Minimal JOBOBJECT_EXTENDED_LIMIT_INFORMATION layout. */
    class JobObjectExtendedLimitInformation : Structure() {
        /**
         * Nested structures are laid out inline, so IoCounters only pads the size that
         * SetInformationJobObject receives through info.size().
         */
        @JvmField var basicLimitInformation: JobObjectBasicLimitInformation = JobObjectBasicLimitInformation()
        @JvmField var ioInfo: IoCounters = IoCounters()
        @JvmField var processMemoryLimit: Long = 0
        @JvmField var jobMemoryLimit: Long = 0
        @JvmField var peakProcessMemoryUsed: Long = 0
        @JvmField var peakJobMemoryUsed: Long = 0

        override fun getFieldOrder(): List<String> = listOf(
            "basicLimitInformation",
            "ioInfo",
            "processMemoryLimit",
            "jobMemoryLimit",
            "peakProcessMemoryUsed",
            "peakJobMemoryUsed",
        )
    }

    private const val PROCESS_TERMINATE = 0x0001
    private const val PROCESS_SET_QUOTA = 0x0100
    /**
     * AssignProcessToJobObject needs both terminate and set-quota rights on the process handle, so
     * OpenProcess asks for exactly these.
     */
    private const val PROCESS_REQUIRED_ACCESS = PROCESS_TERMINATE or PROCESS_SET_QUOTA

    /**
     * Volatile lets the unlocked read at the top of getJobHandle see a handle that was published
     * inside the lock.
     */
    @Volatile
    private var jobHandle: Pointer? = null

    private val initLock = Any()

    /** Lazily create the Job Object exactly once. Returns null on failure. */
    private fun getJobHandle(): Pointer? {
        if (!OsDetector.isWindows) return null
        jobHandle?.let { return it }
        synchronized(initLock) {
            // The second check inside the lock stops two racing threads from each creating a job.
            jobHandle?.let { return it }
            return runCatching {
                val job = Kernel32.INSTANCE.CreateJobObjectW(Pointer.NULL, null)
                    ?: return null
                // A handle with address zero counts the same as a null return, and jobHandle stays
                // unset, so a later call tries to create the job again.
                if (Pointer.nativeValue(job) == 0L) return null

                val info = JobObjectExtendedLimitInformation().apply {
                    basicLimitInformation.limitFlags = JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE
                }
                // The struct reaches native code only as a raw Pointer, so its fields must be
                // copied into native memory first; otherwise the job would get all-zero limits and
                // no kill-on-close flag.
                info.write()

                val ok = Kernel32.INSTANCE.SetInformationJobObject(
                    job,
                    JOB_OBJECT_EXTENDED_LIMIT_INFORMATION,
                    info.pointer,
                    info.size(),
                )
                if (!ok) {
                    // GetLastError is read before CloseHandle so the logged code still belongs to
                    // the failed call.
                    System.err.println("[WindowsJobObject] SetInformationJobObject failed: ${Kernel32.INSTANCE.GetLastError()}")
                    Kernel32.INSTANCE.CloseHandle(job)
                    null
                } else {
                    // Only a fully configured job is published, and its handle is kept open,
                    // because closing it would kill every assigned process.
                    jobHandle = job
                    job
                }
            }.getOrElse { ex ->
                System.err.println("[WindowsJobObject] init failed: ${ex.message}")
                null
            }
        }
    }

    /** Assign the process with the given pid to our Job Object. Returns true on success. */
    fun assignProcessByPid(pid: Long): Boolean {
        if (!OsDetector.isWindows) return false
        val job = getJobHandle() ?: return false
        return runCatching {
            // The pid is narrowed to Int for the DWORD parameter, and passing false for
            // inheritHandle keeps child processes from inheriting this handle.
            val procHandle = Kernel32.INSTANCE.OpenProcess(PROCESS_REQUIRED_ACCESS, false, pid.toInt())
            if (procHandle == null || Pointer.nativeValue(procHandle) == 0L) {
                System.err.println("[WindowsJobObject] OpenProcess($pid) failed: ${Kernel32.INSTANCE.GetLastError()}")
                return false
            }
            try {
                val assigned = Kernel32.INSTANCE.AssignProcessToJobObject(job, procHandle)
                if (!assigned) {
                    System.err.println("[WindowsJobObject] AssignProcessToJobObject($pid) failed: ${Kernel32.INSTANCE.GetLastError()}")
                }
                assigned
            } finally {
                // Closing the process handle does not take the process out of the job, so it is
                // released whether or not the assignment succeeded.
                Kernel32.INSTANCE.CloseHandle(procHandle)
            }
        }.getOrElse { ex ->
            System.err.println("[WindowsJobObject] assignProcessByPid failed: ${ex.message}")
            false
        }
    }

    fun assign(process: Process): Boolean {
        return assignProcessByPid(process.pid())
    }
}
