/*
 * Narrows a list of VLESS configs either by a search over name, address and description, or by
 * network markers in the config name. Both functions return a filtered copy and leave the input as
 * it is.
 */
package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.NetworkType

object ConfigFilter {
    
    fun filterByText(configs: List<VLESSConfig>, filterText: String): List<VLESSConfig> {
        // A blank or whitespace-only filter returns the input list itself rather than a copy.
        if (filterText.isBlank()) return configs
        
        val searchText = filterText.lowercase()
        return configs.filter { config ->
            config.name.lowercase().contains(searchText) ||
            config.address.lowercase().contains(searchText) ||
            config.customDescription?.contains(filterText) == true
        }
    }
    
    fun filterByNetwork(
        configs: List<VLESSConfig>,
        currentNetwork: NetworkType
    ): List<VLESSConfig> {
        // OTHER skips filtering, so Wi-Fi-only and Mobile-only configs are shown as well.
        if (currentNetwork == NetworkType.OTHER) return configs
        
        return configs.filter { config ->
            val configName = config.name
            val isWifiOnly = configName.contains("only Wi-Fi")
            val isMobileOnly = configName.contains("only Mobile")
            
            // The Wi-Fi marker is checked first. A name containing both markers is treated as
            // Wi-Fi only: it is shown on ETHERNET and hidden on CELLULAR.
            when {
                isWifiOnly -> currentNetwork == NetworkType.WIFI || currentNetwork == NetworkType.ETHERNET
                isMobileOnly -> currentNetwork == NetworkType.CELLULAR
                
                // Show configs without network restrictions always
                else -> true
            }
        }
    }
}
