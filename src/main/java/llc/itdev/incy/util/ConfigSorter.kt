/*
 * Returns a reordered copy of the configs by latency, by lowercased name or by orderIndex. sortBy
 * is matched case-insensitively, and any other value falls back to orderIndex.
 */
package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig

object ConfigSorter {
    
    fun sortConfigs(configs: List<VLESSConfig>, sortBy: String): List<VLESSConfig> {
        return when (sortBy.lowercase()) {
            "ping" -> sortByPing(configs)
            "name" -> sortByName(configs)
            else -> sortByOrder(configs)
        }
    }
    
    private fun sortByOrder(configs: List<VLESSConfig>): List<VLESSConfig> {
        return configs.sortedBy { it.orderIndex }
    }
    
    /**
     * Missing and negative latencies form the last group. The second key gives null the value
     * Int.MAX_VALUE, so latencies 120, null, -1, 40 sort as 40, 120, -1, null.
     */
    private fun sortByPing(configs: List<VLESSConfig>): List<VLESSConfig> {
        return configs.sortedWith(
            compareBy<VLESSConfig>(
                // Put configs without ping or with failed pings at end
                { config -> config.latency.let { it == null || it < 0 } },
                { config -> config.latency ?: Int.MAX_VALUE }
            )
        )
    }
    
    private fun sortByName(configs: List<VLESSConfig>): List<VLESSConfig> {
        return configs.sortedBy { it.name.lowercase() }
    }
}
