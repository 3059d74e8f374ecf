/*
 * Keeps the latest BackupState in one process-wide StateFlow, where null means none; collectors
 * receive each replacement.
 */
package llc.itdev.incy.service

object BackupStateStore {
    private val _state = kotlinx.coroutines.flow.MutableStateFlow<BackupState?>(null)
    val state: kotlinx.coroutines.flow.StateFlow<BackupState?> = _state

    fun setState(backupState: BackupState) {
        _state.value = backupState
    }

    fun clearState() {
        _state.value = null
    }
}
