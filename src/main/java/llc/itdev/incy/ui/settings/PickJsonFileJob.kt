/*
 * Shows a Swing open-file dialog limited to .json files and returns the chosen file, or null when
 * the dialog is cancelled or closed.
 */
package llc.itdev.incy.ui.settings

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import llc.itdev.incy.app.model.Strings

internal class PickJsonFileJob(private val strings: Strings) {
    /** Return a selected JSON file when picked, else null. */
    suspend operator fun invoke(): File? {
        val chooser = JFileChooser()
        chooser.dialogTitle = strings.chooseBackupFileTitle()
        chooser.fileFilter = FileNameExtensionFilter("JSON", "json")
        // A null parent gives the dialog no owner window, and the call blocks until the user
        // closes it.
        val returnVal = chooser.showOpenDialog(null)
        return if (returnVal == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
}
