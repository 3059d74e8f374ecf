package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.ServerConfig
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * [Flow] wrapper that maps [ServerConfig] entity rows to [VLESSConfig]
 * domain models before downstream collectors see the batch.
 */
class MappedConfigFlow(
    private val source: Flow<List<ServerConfig>>,
) : Flow<List<VLESSConfig>> {
    /**
     * Each collect wraps this collector afresh, so mapping runs once per emitted batch for each
     * collector and holds no shared state.
     */
    override suspend fun collect(collector: FlowCollector<List<VLESSConfig>>) {
        source.collect(MappedConfigCollector(collector))
    }
}
