/*
 * Passes each incoming Preferences' intValue to downstream, one emission per value, keeping source
 * order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesIntFlowCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.intValue)
    }
}
