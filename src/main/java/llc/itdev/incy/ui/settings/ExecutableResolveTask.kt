/*
 * Maps a user-chosen file to an executable path by platform rules, or returns null when the file
 * fits none of them.
 */
package llc.itdev.incy.ui.settings

import java.io.File
import llc.itdev.incy.platform.InstalledAppScanner
import llc.itdev.incy.platform.MacAppScanner
import llc.itdev.incy.platform.OsDetector

internal class ExecutableResolveTask(
    private val file: File,
) {
    fun resolve(): String? =
        if (OsDetector.isMac && file.isDirectory && file.name.endsWith(".app")) {
            MacAppScanner().resolveApp(file)?.executablePath
        } else if (OsDetector.isWindows && file.isFile && file.extension.equals("exe", true)) {
            InstalledAppScanner.resolveAppExecutable(file.absolutePath)
        } else if (!OsDetector.isWindows && file.isFile && file.canExecute()) {
            file.absolutePath
        } else {
            null
        }
}
