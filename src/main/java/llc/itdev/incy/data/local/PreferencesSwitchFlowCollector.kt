/*
 * Passes each incoming Preferences' switchValue to downstream, one emission per value, keeping
 * source order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesSwitchFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.switchValue)
    }
}
