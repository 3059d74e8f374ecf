/*
 * Passes each incoming Preferences' stringValue to downstream, one emission per value, keeping
 * source order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.stringValue)
    }
}
