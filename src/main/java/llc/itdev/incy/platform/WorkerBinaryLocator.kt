package llc.itdev.incy.platform

import java.io.File

/**
 * Finds the bundled INCY worker (Ferrum) in [AppPaths.binDir].
 */
object WorkerBinaryLocator {
    private val name: String
        get() = if (OsDetector.current == OsFamily.WINDOWS) "incy-worker.exe" else "incy-worker"

    fun find(): File? = File(AppPaths.binDir, name).takeIf { it.isFile }

    /** Makes [file] executable for its owner when it is not; true when it can be run. */
    fun ensureExecutable(file: File): Boolean {
        if (file.canExecute()) return true
        return runCatching { file.setExecutable(true, true) }.getOrDefault(false) && file.canExecute()
    }
}
