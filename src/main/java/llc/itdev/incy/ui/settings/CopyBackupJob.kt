package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupService

@Suppress("LongParameterList")
internal class CopyBackupJob(
    private val backupService: BackupService,
    private val strings: Strings,
    private val fileName: MutableState<String>,
    private val resultState: MutableState<String?>,
    private val errorState: MutableState<String>,
    private val showError: MutableState<Boolean>
) {
    /**
     * Create a deep link with the provided file name, copy it to the
     * clipboard on success, else show an error.
     */
    suspend operator fun invoke() {
        val name = getTextState(fileName).takeIf { it.isNotEmpty() }
        // A backup that cannot be encrypted (the built-in key is not in the tree) gives no link.
        val (link, _) = runCatching { backupService.createDeepLink(name) }.getOrElse { null to 0 }
        updateTextState(resultState, link)
        if (link != null) {
            // Uses the desktop system clipboard, so this runs only where an AWT toolkit is
            // available.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(link), null)
            // The success notice reuses the error text and flag, but without the final true
            // argument.
            initTextAndFlag(errorState, showError, strings.linkCopied()) } else {
            initTextAndFlag(errorState, showError, strings.linkCreateFailed(), true)
        }
    }
}
