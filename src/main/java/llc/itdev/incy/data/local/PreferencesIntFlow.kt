/*
 * Turns a Preferences flow into an Int flow of intValue, via PreferencesIntFlowCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow mapping for the int value
 */
class PreferencesIntFlow(private val source: Flow<PreferencesManager.Preferences>) : Flow<Int> {
    /**
     * Each call collects source afresh.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(PreferencesIntFlowCollector(collector))
    }
}
