/*
 * Runs RestoreBackupLambda on the IO dispatcher and maps each RestoreResult case onto the shared
 * Compose states. A payload result stores the payload, resets the mode to MERGE and resets the
 * path and busy states. An invalid result resets the same two states and reports the generic
 * error. The two password cases touch only successState.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings
import llc.itdev.incy.service.RestoreResult

internal class RestoreLambda(
    private val resources: Strings,
    private val service: BackupService,
    private val backupPath: String?,
    private val password: String,
    private val pathState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val successState: MutableState<Boolean>,
    private val payloadState: MutableState<BackupPayload?>,
    private val modeState: MutableState<BackupSettings>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            RestoreBackupLambda(service, backupPath, password)()
        }
        // Each of the four RestoreResult cases is matched explicitly, with no else branch.
        when (result) {
            is RestoreResult.Payload        -> {
                // pathState is given an empty string and busyState false before the payload is
                // stored, and successState is updated to false.
                setTextState(pathState, "")
                setFlagState(busyState, false)
                updateFlagState(successState, false)
                setPayloadState(payloadState, result.payload)
                setGState(modeState, BackupSettings.MERGE)
            }
            // successState tells the two password cases apart: true means a password was given but
            // was wrong, and false means one is still needed.
            RestoreResult.WrongPassword     -> updateFlagState(successState, true)
            RestoreResult.NeedsPassword     -> updateFlagState(successState, false)
            RestoreResult.Invalid           -> {
                setTextState(pathState, "")
                setFlagState(busyState, false)
                // Unlike the other cases, an invalid backup reports through messageState and
                // errorState.
                initTextAndFlag(messageState, errorState, resources.genericError(), true)
            }
        }
    }
}
