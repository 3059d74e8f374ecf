package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.ServerConfig
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * [FlowCollector] that maps [ServerConfig] entity rows to [VLESSConfig]
 * domain models before delegating to [downstream].
 */
class MappedConfigCollectorB(
    private val downstream: FlowCollector<List<VLESSConfig>>,
) : FlowCollector<List<ServerConfig>> {
    /**
     * Maps the whole batch before one downstream emit, so collectors see a complete list; an empty
     * batch emits an empty list.
     */
    override suspend fun emit(value: List<ServerConfig>) {
        downstream.emit(value.map { VlessConfigMapper.toDomain(it) })
    }
}
