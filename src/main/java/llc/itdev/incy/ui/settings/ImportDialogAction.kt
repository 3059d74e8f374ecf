/*
 * Packages the import-dialog launch as a plain no-argument function value, so a caller can hand it
 * anywhere a () -> Unit is expected; each call passes all nine constructor values to
 * openImportDialog.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings

@Suppress("LongParameterList")
internal class ImportDialogAction(
    private val scope: CoroutineScope,
    private val strings: Strings,
    private val backupService: BackupService,
    private val fileName: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val showError: MutableState<Boolean>,
    private val payloadState: MutableState<BackupPayload?>,
    private val modeState: MutableState<BackupSettings>
) : () -> Unit {
    /** Open the import dialog. */
    override fun invoke() {
        // The MutableState holders are passed as the same objects the constructor received, so any
        // writes made through them are seen by every other holder of those states.
        openImportDialog(scope, strings, backupService, fileName, saving, errorState, showError, payloadState, modeState)
    }
}
