/*
 * Lets the user pick a program in a Swing file dialog on the Swing dispatcher, resolves it on the
 * IO dispatcher, and enqueues the resolved path on the view model. A null resolve or any
 * non-cancellation error resets pathState to the default path, and busyState is set false on every
 * exit.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.platform.OsDetector

suspend fun profileImportFlow(
    strings: Strings,
    viewModel: SettingsViewModel,
    pathState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val selectedFile = withContext(Dispatchers.Swing) {
            val fileChooser = JFileChooser().apply {
                dialogTitle = strings.chooserTitle()
                // On macOS, applications are .app bundle directories, so directories must be
                // selectable there.
                fileSelectionMode = if (OsDetector.isMac) JFileChooser.FILES_AND_DIRECTORIES else JFileChooser.FILES_ONLY
                val startDir = when {
                    OsDetector.isMac -> "/Applications"
                    // Falls back to C:/ when the ProgramFiles variable is unset.
                    OsDetector.isWindows -> System.getenv("ProgramFiles") ?: "C:/"
                    else -> "/usr/bin"
                }
                currentDirectory = File(startDir)
                if (OsDetector.isWindows) {
                    fileFilter = FileNameExtensionFilter("*.exe", "exe")
                }
            }
            val result = fileChooser.showOpenDialog(null)
            // Cancelling or closing the dialog yields null, which skips resolving and leaves
            // pathState unchanged.
            if (result == JFileChooser.APPROVE_OPTION) fileChooser.selectedFile else null
        }
        
        if (selectedFile != null) {
            val resolvedPath = withContext(Dispatchers.IO) {
                ExecutableResolveTask(selectedFile).resolve()
            }
            
            if (resolvedPath != null) {
                viewModel.enqueue(listOf(resolvedPath))
            } else {
                pathState.value = strings.defaultPath()
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being treated as a
        // failure.
        throw e
    } catch (e: Exception) {
        pathState.value = strings.defaultPath()
    } finally {
        busyState.value = false
    }
}
