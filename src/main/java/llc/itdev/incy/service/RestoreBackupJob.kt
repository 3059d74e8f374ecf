package llc.itdev.incy.service

class RestoreBackupJob(
    private val service: DeepLinkHandler,
    private val backup: String,
) {

    suspend fun run() {
        service.backupDecoder.postMessage(backup)
        // The event is set only after postMessage returns without throwing.
        service.mutableState.value = ServiceEvent.BackupReceived("Backup received")
    }
}
