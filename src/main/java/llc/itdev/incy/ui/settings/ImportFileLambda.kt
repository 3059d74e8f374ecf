/*
 * Imports a backup from a JSON file the user picks. Both picking and reading run on the IO
 * dispatcher, and the text is then handed to runBackup with three callbacks that write into the
 * caller's shared Compose states. Cancelling the picker returns early, before any state changes.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings

internal class ImportFileLambda(
    private val resources: Strings,
    private val service: BackupService,
    private val pathState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val successState: MutableState<Boolean>,
    private val payloadState: MutableState<BackupPayload?>,
    private val modeState: MutableState<BackupSettings>,
) {
    suspend operator fun invoke() {
        val file = withContext(Dispatchers.IO) { PickJsonFileJob(resources)() } ?: return
        val content = withContext(Dispatchers.IO) { ReadFileTextJob(file)() }
        // A null read result skips runBackup entirely and reports genericError through pathState
        // and busyState.
        if (content == null) {
            initTextAndFlag(pathState, busyState, resources.genericError(), true)
            return
        }
        // runBackup receives three lambdas in this order: one that takes a message, one that takes
        // a result, and one with no argument.
        runBackup(content, service,
            { message ->
                setTextState(messageState, message)
                setFlagState(successState, true)
            },
            { result ->
                setPayloadState(payloadState, result)
                // Storing a payload also resets the mode to MERGE, so each newly loaded payload
                // starts from that setting.
                setGState(modeState, BackupSettings.MERGE)
            },
            { initTextAndFlag(pathState, busyState, resources.genericError(), true) }
        )
    }
}
