package llc.itdev.incy.ui.settings

import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.RestoreResult

internal class RestoreBackupLambda(
    private val service: BackupService,
    private val backupPath: String?,
    private val password: String,
) {
    /**
     * An empty password is sent as null, which separates "no password" from a real password. A
     * missing backup text is sent as "", which the service reports as Invalid.
     */
    suspend operator fun invoke(): RestoreResult = service.importBackup(backupPath.orEmpty(), password.ifEmpty { null })
}
