/*
 * Checks two StatsParser helpers against fixed JSON. parse adds up the uplink and downlink
 * counters only for the inbound tags it is given, and tagsFor picks inbound tags from a core
 * config depending on the tunnel flag.
 */
package llc.itdev.incy.core

import kotlin.test.Test
import kotlin.test.assertEquals

class StatsParserTest {
    private val stats = """[
        {"name":"inbound>>>socks>>>traffic>>>uplink","value":10},
        {"name":"inbound>>>socks>>>traffic>>>downlink","value":20},
        {"name":"inbound>>>http>>>traffic>>>uplink","value":1},
        {"name":"outbound>>>proxy>>>traffic>>>downlink","value":500},
        {"name":"inbound>>>api>>>traffic>>>downlink","value":7}
    ]"""

    @Test
    fun sumsOnlyTheGivenInboundTags() {
        // The socks and http uplinks give 10 + 1 = 11, and the socks downlink gives 20; the
        // outbound's 500 and the api inbound's 7 are left out.
        assertEquals(11L to 20L, StatsParser.parse(stats, setOf("socks", "http")))
    }

    @Test
    fun tagsForPicksTunOrLocalProxyInbounds() {
        val cfg = """{"inbounds":[{"tag":"tun-in","protocol":"tun"},{"tag":"socks","protocol":"socks"},{"tag":"api","protocol":"dokodemo-door"}]}"""
        assertEquals(setOf("tun-in"), StatsParser.tagsFor(cfg, tun = true))
        assertEquals(setOf("socks"), StatsParser.tagsFor(cfg, tun = false))
    }
}
