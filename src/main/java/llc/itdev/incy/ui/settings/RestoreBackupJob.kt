/*
 * Imports one backup payload in the mode currently selected and reports the outcome through a
 * shared message text and a visibility flag.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings

internal class RestoreBackupJob(
    private val backupService: BackupService,
    private val payload: BackupPayload,
    private val modeState: MutableState<BackupSettings>,
    private val strings: Strings,
    private val errorMessage: MutableState<String>,
    private val showError: MutableState<Boolean>
) {
    /**
     * Import the payload with the selected mode and show the success
     * message or the error.
     */
    suspend operator fun invoke() {
        // Any exception thrown by importPayload is caught here and becomes a failed result, so it
        // never leaves invoke.
        val res = runCatching { backupService.importPayload(payload, getModeState(modeState)) }
        if (res.isSuccess) {
            initTextAndFlag(errorMessage, showError, strings.importSucceeded()) }
        // A Result is either success or failure, so only one of the two calls runs; a null
        // exception message falls back to the literal "error".
        res.exceptionOrNull()?.let { e -> initTextAndFlag(errorMessage, showError, e.message ?: "error", true) }
    }
}
