/*
 * Builds transfer text from the current rule items and labels, writes it to the clipboard on the
 * Swing dispatcher, and stores a status message in resultState for the UI.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.domain.model.PerAppRules

internal class RuleCopyTask(
    private val store: Strings,
    private val items: State<List<String>>,
    private val labels: State<Map<String, String>>,
    private val resultState: MutableState<String?>,
) {
    suspend fun run() {
        resultState.value = runCatching {
            val content =
                PerAppRules.buildRuleTransfer(
                    items = RulePanel.readItems(items),
                    labels = RulePanel.readLabels(labels),
                )
            withContext(Dispatchers.Swing) { ClipboardWriterTask(content).write() }
            store.copiedMessage()
        }.getOrElse {
            store.rulesImportError()
        }
    }
}
