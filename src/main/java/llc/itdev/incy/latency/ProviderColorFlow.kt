package llc.itdev.incy.latency

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import llc.itdev.incy.theme.ThemeMode

/**
 * Maps the selected name to the [ThemeMode] of the same name,
 * falling back to GREEN when no mode matches.
 */
class ProviderColorFlow(
    private val upstream: Flow<String>
) : Flow<ThemeMode> {
    /**
     * Wraps each collection of upstream in a fresh collector, so every subscriber gets its own
     * mapping.
     */
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ProviderColorCollector(collector))
    }
}
