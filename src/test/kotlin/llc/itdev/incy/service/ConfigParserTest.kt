package llc.itdev.incy.service

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.json.JSONObject

/** The config a latency probe hands to the worker. */
class ConfigParserTest {
    /**
     * Holds a TUN inbound, an api inbound with its api section and routing rule, two outbounds,
     * and one direct rule for x.org.
     */
    private val full = """
        {"inbounds":[{"tag":"tun-in","protocol":"tun"},{"tag":"api","protocol":"dokodemo-door","port":10813}],
         "api":{"tag":"api","services":["StatsService"]},
         "outbounds":[{"tag":"proxy","protocol":"vless"},{"tag":"direct","protocol":"freedom"}],
         "routing":{"rules":[{"inboundTag":["api"],"outboundTag":"api"},{"domain":["x.org"],"outboundTag":"direct"}]}}
    """.trimIndent()

    @Test
    fun `the probe config keeps the outbounds behind one no-auth local socks inbound`() {
        val probe = JSONObject(ConfigParser.instance.buildProbeConfig(full, 40123))

        val inbounds = probe.getJSONArray("inbounds")
        assertEquals(1, inbounds.length())
        val socks = inbounds.getJSONObject(0)
        assertEquals(listOf("socks", "127.0.0.1", 40123, "noauth"),
            listOf(socks.getString("protocol"), socks.getString("listen"), socks.getInt("port"), socks.getJSONObject("settings").getString("auth")))
        // The api section is dropped, and only one of the two routing rules survives.
        assertFalse(probe.has("api"))
        assertEquals(1, probe.getJSONObject("routing").getJSONArray("rules").length())
        // Both outbounds are kept unchanged in number.
        assertEquals(2, probe.getJSONArray("outbounds").length())
    }

    @Test
    fun `a config without outbounds is refused`() {
        assertFailsWith<IllegalArgumentException> { ConfigParser.buildProbeConfig("""{"inbounds":[]}""", 1080) }
    }
}
