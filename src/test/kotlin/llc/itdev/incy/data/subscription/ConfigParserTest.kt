/*
 * Checks ConfigParser on share links, an AmneziaWG config text and a JSON list of outbounds. The
 * tests look at which protocol it picks, the host and port it reads and which transport and
 * security fields survive, and check that a link without a port gives null.
 */
package llc.itdev.incy.data.subscription

import llc.itdev.incy.domain.model.ProxyProtocol
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ConfigParserTest {
    private val parser = ConfigParser()

    @Test
    fun `a vless reality link keeps its transport and security fields`() {
        // assertNotNull returns the non-null value, so the fields below are read without null
        // checks.
        val config = assertNotNull(parser.parseConfig(
            "vless://0f5a8c3e-1111-2222-3333-444455556666@198.51.100.7:8443" +
                "?security=reality&sni=www.example.com&fp=chrome&pbk=PUBKEY&sid=ab12&type=grpc&serviceName=svc" +
                "&flow=xtls-rprx-vision#My%20Server",
            "sub-1",
        ))
        assertEquals(ProxyProtocol.VLESS, config.protocol)
        // The fragment after # is URL-decoded into the name, so %20 becomes a space.
        assertEquals("My Server", config.name)
        assertEquals("198.51.100.7" to 8443, config.address to config.port)
        assertEquals("reality", config.security)
        assertEquals("grpc", config.network)
        assertEquals("svc", config.serviceName)
        assertEquals("PUBKEY", config.publicKey)
        assertEquals("xtls-rprx-vision", config.flow)
        assertEquals("sub-1", config.subscriptionId)
    }

    @Test
    fun `an AmneziaWG config is read as AmneziaWG and keeps its text`() {
        val conf = """
            [Interface]
            PrivateKey = cHJpdmF0ZWtleQ==
            Address = 10.8.0.2/32
            Jc = 4
            Jmin = 40
            Jmax = 70
            [Peer]
            PublicKey = cHVibGlja2V5
            Endpoint = 203.0.113.5:51821
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        val config = assertNotNull(parser.parseConfig(conf))
        assertEquals(ProxyProtocol.AMNEZIAWG, config.protocol)
        assertEquals("203.0.113.5" to 51821, config.address to config.port)
        // The whole input text is kept unchanged in amneziaConfText.
        assertEquals(conf, config.amneziaConfText)
    }

    @Test
    fun `a hysteria2 link without a query keeps the description after the name`() {
        // The ? comes after #, so it is part of the fragment; only the text before it becomes the
        // name.
        val config = assertNotNull(parser.parseConfig("hy2://secret@203.0.113.9:8443#Fast?serverDescription=EU"))
        assertEquals(ProxyProtocol.HYSTERIA2, config.protocol)
        assertEquals("203.0.113.9" to 8443, config.address to config.port)
        assertEquals("Fast", config.name)
    }

    @Test
    fun `an xray outbound with the reality key under password keeps that key`() {
        val outbound = """[{"remarks":"R","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"198.51.100.9",""" +
            """"port":443,"users":[{"id":"u1"}]}]},"streamSettings":{"security":"reality","realitySettings":{"password":"KEY"}}}]}]"""
        // parseConfigs takes an array of entries with outbounds; single() also checks that exactly
        // one config comes out.
        assertEquals("KEY", parser.parseConfigs(outbound, null).single().publicKey)
    }

    @Test
    fun `a link without a port is rejected`() {
        // The authority has no :port, so the result is null rather than a config with some default
        // port.
        assertNull(parser.parseConfig("trojan://secret@host.example?sni=a#x"))
    }
}
