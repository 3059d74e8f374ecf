/*
 * Tests resolveExcludedRoutes, which turns the excludedRoutes text into a list and adjusts it for
 * the two LAN options.
 */
package llc.itdev.incy.domain.model

import kotlin.test.Test
import kotlin.test.assertEquals

class VpnSettingsTest {
    @Test
    fun lanSettingsAdjustTheExcludedRoutes() {
        // The comment line and the blank line are skipped and the spaces around a route are
        // trimmed, which leaves three routes.
        val routes = "10.0.0.0/8\n# note\n\n 203.0.113.0/24 \n192.168.0.0/16"
        assertEquals(listOf("10.0.0.0/8", "203.0.113.0/24", "192.168.0.0/16"), VpnSettings(excludedRoutes = routes).resolveExcludedRoutes())
        assertEquals(listOf("203.0.113.0/24"), VpnSettings(excludedRoutes = routes, allowLanViaProxy = true).resolveExcludedRoutes())
        assertEquals(
            listOf("10.0.0.0/8", "203.0.113.0/24", "192.168.0.0/16", "172.20.10.0/28"),
            VpnSettings(excludedRoutes = routes, allowLanHotspot = true).resolveExcludedRoutes(),
        )
        // With LAN via the proxy, the hotspot subnet is not excluded again.
        assertEquals(
            listOf("203.0.113.0/24"),
            VpnSettings(excludedRoutes = routes, allowLanViaProxy = true, allowLanHotspot = true).resolveExcludedRoutes(),
        )
    }
}
