package llc.itdev.incy.platform

import java.io.File

/**
 * Detects whether the given executable is the launcher of a packaged Windows app image.
 */
fun isWindowsAppImage(exe: File): Boolean {
    val parent = exe.parentFile ?: return false
    // A packaged image is recognised by incy.exe sitting next to its app config and bundled JVM
    // runtime.
    return exe.isFile &&
        exe.name.equals("incy.exe", ignoreCase = true) &&
        File(parent, "app/incy.cfg").isFile &&
        File(parent, "runtime/bin/server/jvm.dll").isFile
}
