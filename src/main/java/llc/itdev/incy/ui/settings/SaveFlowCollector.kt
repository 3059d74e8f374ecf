package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings

/**
 * Collects file names and turns each one into a backup run whose outcome is written back into the
 * screen's mutable state holders.
 */
internal class SaveFlowCollector(
    private val backupService: BackupService,
    private val fileName: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val payload: MutableState<BackupPayload?>,
    private val mode: MutableState<BackupSettings>,
    private val strings: Strings,
    private val errorMessage: MutableState<String>,
    private val showError: MutableState<Boolean>
) : FlowCollector<String> {
    /** Pass each emitted value to the backup run, with callbacks that update the screen state. */
    override suspend fun emit(value: String) {
        // Runs once per emitted value, so a flow that emits twice starts two backup runs in order.
        runBackup(
            name = value,
            backupService = backupService,
            onResult = { setFileNameAndShow(fileName, saving, it) },
            onPayload = { setPayloadAndMerge(payload, mode, it) },
            onError = { showErrorFromStrings(strings, errorMessage, showError) }
        )
    }

    private companion object {
        /** Store the text result and raise the flag. */
        fun setFileNameAndShow(fileName: MutableState<String>, saving: MutableState<Boolean>, value: String) {
            setTextState(fileName, value)
            // The result is stored before the flag is raised, so a reader that reacts to the flag
            // sees the new name.
            setFlagState(saving, true)
        }

        /** Store the loaded payload and switch the mode to merge. */
        fun setPayloadAndMerge(payload: MutableState<BackupPayload?>, mode: MutableState<BackupSettings>, value: BackupPayload) {
            setPayloadState(payload, value)
            // Any loaded payload resets the mode to MERGE, so a mode picked for an earlier payload
            // does not carry over.
            setModeState(mode, BackupSettings.MERGE)
        }

        /** Show the read error text from strings. */
        fun showErrorFromStrings(strings: Strings, errorMessage: MutableState<String>, showError: MutableState<Boolean>) {
            // The shown text is always the fixed read-failure string; the callback ignores any
            // error detail.
            initTextAndFlag(errorMessage, showError, strings.backupReadFailed(), true)
        }
    }
}
