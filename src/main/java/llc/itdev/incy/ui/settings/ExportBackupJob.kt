package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupService

@Suppress("LongParameterList")
internal class ExportBackupJob(
    private val backupService: BackupService,
    private val strings: Strings,
    private val fileName: MutableState<String>,
    private val resultState: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val showError: MutableState<Boolean>
) {
    /**
     * Create a deep link with an optional file name, then branch on
     * whether the link was created.
     */
    suspend operator fun invoke() {
        // An empty name becomes null, so the service gets "no name" rather than a blank one.
        val name = getTextState(fileName).takeIf { it.isNotEmpty() }
        // A backup that cannot be encrypted (the built-in key is not in the tree) gives no link.
        val (link, _) = runCatching { backupService.createDeepLink(name) }.getOrElse { null to 0 }
        // The result is written even when null, which clears any link left from an earlier export.
        updateTextState(resultState, link)
        if (link != null) {
            setFlagTrue(saving, true) }
        else {
            // The error text and the error flag are set together so the message is in place when
            // the flag shows it.
            initTextAndFlag(errorState, showError, strings.linkCreateFailed(), true)
        }
    }
}
