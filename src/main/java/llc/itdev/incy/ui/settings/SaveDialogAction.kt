/*
 * Packages the save-dialog launch as a no-argument function value; each call passes the scope,
 * service, strings and the three shared state holders on to openSaveDialog.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupService

internal class SaveDialogAction(
    private val scope: CoroutineScope,
    private val backupService: BackupService,
    private val strings: Strings,
    private val saveName: MutableState<String>,
    private val saveResult: MutableState<String>,
    private val saving: MutableState<Boolean>
) : () -> Unit {
    /** Open the save dialog. */
    override fun invoke() {
        // Unlike the import action, backupService comes before strings here.
        openSaveDialog(scope, backupService, strings, saveName, saveResult, saving)
    }
}
