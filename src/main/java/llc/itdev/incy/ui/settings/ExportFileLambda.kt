/*
 * Lets the user pick a save location and writes a backup there through BackupService, then reports
 * the outcome through the shared message and busy states. Only the file picker runs on the IO
 * dispatcher, and the current path state is passed to the write.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupService

internal class ExportFileLambda(
    private val service: BackupService,
    private val resources: Strings,
    private val pathState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A null result from the picker means the dialog was not approved, so the method returns
        // without touching any state.
        val file = withContext(Dispatchers.IO) { PickSaveFileLambda(resources, service)() } ?: return
        // An empty path state is passed as null rather than as an empty string.
        val result = service.writeBackupFile(file, pathState.value.ifEmpty { null })
        result.onSuccess {
            // The saved message is formatted with the absolute path of the file that the service
            // returns.
            initTextAndFlag(messageState, busyState, resources.savedFormat().format(it.absolutePath))
        }
        result.onFailure {
            initTextAndFlag(messageState, busyState, resources.exportError(), true)
        }
    }
}
