/*
 * Checks ConfigFilter and ConfigSorter on configs built by cfg: filtering by text and by network
 * markers in names, sorting by ping, and the fallback to stored order.
 */
package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.NetworkType
import kotlin.test.Test
import kotlin.test.assertEquals

class ConfigFilterSorterTest {
    /**
     * The address is the name plus ".test", so an address query can be told apart from a name
     * match; a null latency marks an untested server.
     */
    private fun cfg(name: String, latency: Int? = null, order: Int = 0, description: String? = null) =
        VLESSConfig(name = name, address = "$name.test", port = 443, latency = latency, orderIndex = order, customDescription = description)

    @Test
    fun textFilterMatchesNameAddressAndDescription() {
        val configs = listOf(cfg("alpha"), cfg("beta", description = "Fast NL"), cfg("gamma"))
        assertEquals(listOf("beta"), ConfigFilter.filterByText(configs, "Fast").map { it.name })
        // "GAMMA.test" matches the address "gamma.test", so the match ignores case.
        assertEquals(listOf("gamma"), ConfigFilter.filterByText(configs, "GAMMA.test").map { it.name })
    }

    @Test
    fun networkFilterHonoursNameMarkers() {
        val configs = listOf(cfg("a only Wi-Fi"), cfg("b only Mobile"), cfg("c"))
        // Cellular drops the "only Wi-Fi" server and Ethernet drops the "only Mobile" one;
        // unmarked servers and input order stay.
        assertEquals(listOf("b only Mobile", "c"), ConfigFilter.filterByNetwork(configs, NetworkType.CELLULAR).map { it.name })
        assertEquals(listOf("a only Wi-Fi", "c"), ConfigFilter.filterByNetwork(configs, NetworkType.ETHERNET).map { it.name })
    }

    @Test
    fun pingSortPutsUntestedAndFailedLast() {
        val configs = listOf(cfg("none"), cfg("slow", 300), cfg("failed", -1), cfg("fast", 20))
        // 20 comes before 300, then -1 (failed), then null (untested).
        assertEquals(listOf("fast", "slow", "failed", "none"), ConfigSorter.sortConfigs(configs, "ping").map { it.name })
    }

    @Test
    fun unknownSortKeyUsesStoredOrder() {
        val configs = listOf(cfg("b", order = 2), cfg("a", order = 1))
        // An empty key falls back to ascending orderIndex: 1 then 2.
        assertEquals(listOf("a", "b"), ConfigSorter.sortConfigs(configs, "").map { it.name })
    }
}
