/*
 * Builds core JSON from VLESSConfig values through CoreConfigBuilder.build and reads it back with
 * org.json. Proxy mode is checked for a password-protected mixed inbound and a REALITY VLESS
 * outbound. TUN mode is checked for its stats API and DNS rules. Other tests check the outbound
 * shape of each supported protocol, the refusal of SSTP, and a full JSON config whose outbounds
 * are kept while its inbounds are replaced by the app's own.
 */
package llc.itdev.incy.service

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test

class CoreConfigBuilderTest {
    /**
     * Uses the default Options unless a test passes its own, and parses the returned string so
     * fields can be read.
     */
    private fun build(config: VLESSConfig, options: CoreConfigBuilder.Options = CoreConfigBuilder.Options()) =
        JSONObject(CoreConfigBuilder.build(config, options))

    /**
     * Returns the first inbound with the given protocol, or null when there is none, which lets
     * tests assert that an inbound is absent.
     */
    private fun JSONObject.inbound(protocol: String): JSONObject? {
        val inbounds = getJSONArray("inbounds")
        return (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("protocol") == protocol }
    }

    /**
     * These tests expect build to put the proxy outbound at index 0 of outbounds.
     */
    private fun JSONObject.proxy(): JSONObject = getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun `proxy mode serves the settings port with credentials and a reality vless outbound`() {
        val vless = VLESSConfig(
            name = "r", address = "srv.example", port = 443, uuid = "u-1", flow = "xtls-rprx-vision",
            security = "reality", sni = "sni.example", publicKey = "pk", shortId = "ab",
        )
        // Port 20808 and the credentials pair should show up on the mixed inbound as password auth
        // with one account.
        val root = build(vless, CoreConfigBuilder.Options(socksPort = 20808, credentials = "user" to "pass"))

        val socks = root.inbound("mixed")!!
        assertEquals(20808, socks.getInt("port"))
        assertEquals("password", socks.getJSONObject("settings").getString("auth"))
        assertEquals("user", socks.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).getString("user"))
        // Proxy mode must not add a tun inbound.
        assertNull(root.inbound("tun"))
        val proxy = root.proxy()
        assertEquals("vless", proxy.getString("protocol"))
        // The VLESS user sits under settings.vnext[0].users[0], where id comes from uuid and flow
        // from flow.
        val user = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("u-1", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        // security set to reality puts publicKey, and the sni value as serverName, into
        // realitySettings.
        val reality = proxy.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals("pk", reality.getString("publicKey"))
        assertEquals("sni.example", reality.getString("serverName"))
        // The default profile blocks ads and sends private addresses direct.
        val rules = root.getJSONObject("routing").getJSONArray("rules").toString()
        // The rules are matched as one string, so this only checks that both geo tags appear
        // somewhere.
        assertTrue("geosite:category-ads" in rules && "geoip:private" in rules)
    }

    @Test
    fun `tun mode adds the tun inbound, the stats api and the tun dns rules`() {
        // Only tun = true is set; every other option keeps its default.
        val root = build(VLESSConfig(name = "t", address = "1.2.3.4", port = 443, uuid = "u"), CoreConfigBuilder.Options(tun = true))

        val tun = root.inbound("tun")!!
        assertEquals("tun_incy", tun.getJSONObject("settings").getString("name"))
        assertTrue(tun.getJSONObject("settings").has("mapDns"))
        // The stats API is served through a dokodemo-door inbound on STATS_API_PORT.
        assertEquals(CoreConfigBuilder.STATS_API_PORT, root.inbound("dokodemo-door")!!.getInt("port"))
        // StatsParser must find tun-in as the only tag to count when tun is true.
        assertEquals(setOf("tun-in"), llc.itdev.incy.core.StatsParser.tagsFor(root.toString(), tun = true))
        val rules = root.getJSONObject("routing").getJSONArray("rules")
        // optString gives an empty string for a rule without outboundTag, so every rule adds one
        // entry to the list.
        val outboundTags = (0 until rules.length()).map { rules.getJSONObject(it).optString("outboundTag") }
        assertTrue("api" in outboundTags)
        // TunDnsPatcher sends port 53 of the TUN inbound to a dns outbound.
        assertTrue((0 until rules.length()).any { rules.getJSONObject(it).optString("port") == "53" })
    }

    @Test
    fun `each engine protocol gets its outbound shape`() {
        // Each case copies one base config, changes the protocol and its fields, and reads the
        // first outbound.
        fun out(c: VLESSConfig) = build(c).proxy()
        val base = VLESSConfig(name = "n", address = "h.example", port = 8443)

        val ss = out(base.copy(protocol = ProxyProtocol.SHADOWSOCKS, method = "aes-256-gcm", password = "p"))
        assertEquals("aes-256-gcm", ss.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("method"))
        val trojan = out(base.copy(protocol = ProxyProtocol.TROJAN, password = "tp", security = "tls", sni = "s"))
        assertEquals("tp", trojan.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"))
        assertEquals("s", trojan.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))
        val vmess = out(base.copy(protocol = ProxyProtocol.VMESS, uuid = "v", encryption = "auto", network = "ws", path = "/w"))
        assertEquals("/w", vmess.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
        val socks = out(base.copy(protocol = ProxyProtocol.SOCKS, uuid = "su", password = "sp"))
        assertEquals("su", socks.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("user"))
        assertEquals("http", out(base.copy(protocol = ProxyProtocol.HTTP)).getString("protocol"))
        // WireGuard joins address and port into the peer endpoint and wraps wgAddress in an
        // address array.
        val wg = out(base.copy(protocol = ProxyProtocol.WIREGUARD, password = "sk", publicKey = "pub", wgAddress = "10.8.0.2/32"))
        assertEquals("h.example:8443", wg.getJSONObject("settings").getJSONArray("peers").getJSONObject(0).getString("endpoint"))
        assertEquals(JSONArray().put("10.8.0.2/32").toString(), wg.getJSONObject("settings").getJSONArray("address").toString())
        val hy2 = out(base.copy(protocol = ProxyProtocol.HYSTERIA2, password = "hp"))
        assertEquals("hp", hy2.getJSONObject("streamSettings").getJSONObject("hysteriaSettings").getString("auth"))

        // SSTP has no outbound shape, so build throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { out(base.copy(protocol = ProxyProtocol.SSTP)) }
    }

    @Test
    fun `a full config keeps its outbounds and gets the app's socks inbound`() {
        // A full config with its own socks inbound on 1080 and one freedom outbound tagged mine.
        val full = JSONObject()
            .put("inbounds", JSONArray().put(JSONObject().put("protocol", "socks").put("port", 1080).put("tag", "old")))
            .put("outbounds", JSONArray().put(JSONObject().put("protocol", "freedom").put("tag", "mine")))
        // With fullConfigJson set, the proxy outbound comes from that JSON, so the address and
        // port here do not shape it.
        val root = build(VLESSConfig(name = "f", address = "x", port = 1, fullConfigJson = full.toString()))

        assertEquals("mine", root.proxy().getString("tag"))
        // The old 1080 socks inbound is replaced by one mixed inbound on the default 10808, and no
        // other inbound remains.
        assertEquals(10808, root.inbound("mixed")!!.getInt("port"))
        assertEquals(1, root.getJSONArray("inbounds").length())
    }
}
