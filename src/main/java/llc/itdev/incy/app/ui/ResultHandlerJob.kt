/*
 * When invoked as a suspend function, it runs the stored query through processInput and reports
 * the outcome once through Notifier.
 */
package llc.itdev.incy.app.ui

import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.latency.ServerImportViewModel
import llc.itdev.incy.presentation.ui.components.Notifier

class ResultHandlerJob(private val repository: ServerImportViewModel, private val query: String, private val reporter: Strings) {
    suspend operator fun invoke() {
        val result = repository.processInput(query)
        // A null result counts as failure.
        if (result != null) Notifier.showResult(result) else Notifier.showError(reporter.failureMessage())
    }
}
