/*
 * Reads text from the clipboard on the Swing dispatcher, parses it into rules, passes them to the
 * view model and waits for that job, then stores a success or error message in resultState.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.domain.model.PerAppRules
import llc.itdev.incy.latency.SettingsViewModel

internal class RuleImportTask(
    private val ruleRepository: SettingsViewModel,
    private val store: Strings,
    private val resultState: MutableState<String?>,
) {
    suspend fun run() {
        resultState.value = runCatching {
            val content =
                withContext(Dispatchers.Swing) { ClipboardReaderTask.read() }
                    ?: error("No text")
            val transfer = PerAppRules.parse(content)
            // An empty rule set counts as a failure, so nothing is imported and the error message
            // is shown; missing clipboard text fails the same way.
            require(transfer.rules.isNotEmpty())
            ruleRepository.importRules(transfer).join()
            store.rulesImported()
        }.getOrElse {
            store.rulesImportError()
        }
    }
}
