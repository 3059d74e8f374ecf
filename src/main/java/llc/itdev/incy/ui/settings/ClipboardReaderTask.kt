/*
 * Reads the system clipboard as text; contents that are not a String become null.
 */
package llc.itdev.incy.ui.settings

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

internal object ClipboardReaderTask {
    fun read(): String? =
        Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}
