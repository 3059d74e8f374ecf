package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings
import llc.itdev.incy.service.RestoreResult

/*
 * State helpers of the Settings backup section and its jobs. One set of holders serves them all:
 *   password: MutableState<String>            ("" = built-in key mode)
 *   message: MutableState<String>, isError: MutableState<Boolean>      status line
 *   link: MutableState<String?>, linkShown: MutableState<Boolean>      created incy://backup/ link
 *   pending: MutableState<String>, askPassword: MutableState<Boolean>  backup text waiting for a password
 *   wrongPassword: MutableState<Boolean>
 *   payload: MutableState<BackupPayload?>, mode: MutableState<BackupSettings>
 * Export file:  SaveDialogAction(scope, service, strings, password, message, isError)()
 * Export link:  ExportBackupJob(service, strings, password, link, linkShown, message, isError)()
 * Copy link:    CopyBackupJob(service, strings, password, link, message, isError)()
 * Import file:  ImportDialogAction(scope, strings, service, pending, askPassword, message, isError, payload, mode)()
 * Links:        LaunchedEffect(Unit) { service.messages.collect(SaveFlowCollector(service, pending, askPassword,
 *                             payload, mode, strings, message, isError)) }   (incy://backup/ links from the dispatcher)
 * Password OK:  RestoreLambda(strings, service, pending.value, pw, pending, askPassword, wrongPassword,
 *                             payload, mode, message, isError)()
 * Apply:        RestoreBackupJob(service, payload.value!!, mode, strings, message, isError)()
 */

/** Sets the text and the flag together; the flag marks an error. */
internal fun <T> initTextAndFlag(text: MutableState<T>, flag: MutableState<Boolean>, value: T, isError: Boolean = false) {
    // The text is written before the flag, so a status line and its error colour change in the
    // same frame.
    text.value = value
    flag.value = isError
}

internal fun getTextState(state: MutableState<String>): String = state.value

internal fun <T> setTextState(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> updateTextState(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun updateFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This writes value as given, which may be false.
 */
internal fun setFlagTrue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPayloadState(state: MutableState<BackupPayload?>, value: BackupPayload) {
    state.value = value
}

internal fun <T> setGState(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun getModeState(state: MutableState<BackupSettings>): BackupSettings = state.value

internal fun setModeState(state: MutableState<BackupSettings>, value: BackupSettings) {
    state.value = value
}

/**
 * Reads a backup given as text or as an incy://backup/ link, without a password: a readable
 * payload goes to [onPayload], a password-protected backup hands its text to [onResult] so the
 * caller can ask for the password, anything else calls [onError].
 */
internal suspend fun runBackup(
    name: String,
    backupService: BackupService,
    onResult: (String) -> Unit,
    onPayload: (BackupPayload) -> Unit,
    onError: () -> Unit,
) {
    val text = backupService.parseDeepLink(name) ?: name
    when (val result = backupService.importBackup(text)) {
        is RestoreResult.Payload -> onPayload(result.payload)
        // The resolved backup text is passed on, not the link, so the password step works on the
        // same text.
        RestoreResult.NeedsPassword -> onResult(text)
        else -> onError()
    }
}

/** Picks a file and writes the backup there, encrypted with [saveName] (empty = built-in key). */
internal fun openSaveDialog(
    scope: CoroutineScope,
    backupService: BackupService,
    strings: Strings,
    saveName: MutableState<String>,
    saveResult: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // This launches on scope and returns at once, before any file is picked or written.
    scope.launch { ExportFileLambda(backupService, strings, saveName, saveResult, saving)() }
}

/** Picks a backup file and reads it (see [runBackup]). */
@Suppress("LongParameterList")
internal fun openImportDialog(
    scope: CoroutineScope,
    strings: Strings,
    backupService: BackupService,
    fileName: MutableState<String>,
    saving: MutableState<Boolean>,
    errorState: MutableState<String>,
    showError: MutableState<Boolean>,
    payloadState: MutableState<BackupPayload?>,
    modeState: MutableState<BackupSettings>,
) {
    // This launches on scope and returns before the file is read. The result arrives through the
    // state holders.
    scope.launch {
        ImportFileLambda(strings, backupService, errorState, showError, fileName, saving, payloadState, modeState)()
    }
}
