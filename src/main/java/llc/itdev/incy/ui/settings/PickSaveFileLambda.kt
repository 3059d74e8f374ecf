/*
 * Shows a Swing save dialog preset to BackupService's backup file name and a JSON filter. It
 * returns the chosen file, with a ".json" suffix added when the name lacks one, or null when the
 * dialog is not approved.
 */
package llc.itdev.incy.ui.settings

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.service.BackupService

internal class PickSaveFileLambda(
    private val resources: Strings,
    private val service: BackupService,
) {
    suspend operator fun invoke(): File? {
        val chooser = JFileChooser()
        chooser.dialogTitle = resources.saveDialogTitle()
        chooser.selectedFile = File(BackupService.backupFileName())
        chooser.fileFilter = FileNameExtensionFilter("JSON", "json")
        // The dialog has no parent component, and any result other than APPROVE_OPTION, such as
        // cancel or error, yields null.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val selected = chooser.selectedFile
        // For example, "backup" becomes "backup.json" in the same folder, while "Data.JSON" is
        // kept as is because the check ignores case.
        return if (selected.name.endsWith(".json", ignoreCase = true)) selected else File(selected.parentFile, "${selected.name}.json")
    }
}
