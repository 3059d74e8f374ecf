/*
 * Places the held text on the system clipboard as a StringSelection, with no clipboard owner
 * registered.
 */
package llc.itdev.incy.ui.settings

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

internal class ClipboardWriterTask(
    private val text: String,
) {
    fun write() =
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
