/*
 * Turns a Preferences flow into a Boolean flow of toggleValue, via PreferencesToggleFlowCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow mapping for the toggle value
class PreferencesToggleFlow(
    private val source: Flow<PreferencesManager.Preferences>,
) : Flow<Boolean> {
    /**
     * Each call collects source afresh.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PreferencesToggleFlowCollector(collector))
    }
}
