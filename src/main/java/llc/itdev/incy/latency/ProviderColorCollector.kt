/*
 * Emits each incoming name downstream as the ThemeMode whose name matches it exactly, case
 * included, and GREEN when none does.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.flow.FlowCollector

import llc.itdev.incy.theme.ThemeMode

class ProviderColorCollector(
    private val downstream: FlowCollector<ThemeMode>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val mode = ThemeMode.entries.find { it.name == value } ?: ThemeMode.GREEN
        downstream.emit(mode)
    }
}
