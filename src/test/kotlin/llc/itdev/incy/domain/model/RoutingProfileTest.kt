/*
 * Tests RoutingProfile's JSON handling. parseJson reads PascalCase keys, turns an old-style
 * RemoteDns URL into a DNS type plus address, and reads booleans given as strings. Encoding writes
 * DNS types by their serial names, both as values and as map keys.
 */
package llc.itdev.incy.domain.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class RoutingProfileTest {
    @Test
    fun legacyDnsUrlBecomesTypedFieldsAndStringBooleansParse() {
        val profile = assertNotNull(
            RoutingProfile.parseJson(
                """{"Name":"p","RemoteDns":"tls://1.1.1.1","GlobalProxy":"0","DomainStrategy":"IPIfNonMatch"}"""
            )
        )
        assertEquals(DNSType.DOT, profile.remoteDNSType)
        assertEquals("tls://1.1.1.1", profile.remoteDNSIP)
        // GlobalProxy arrives as the string "0" and is read as false.
        assertFalse(profile.globalProxy)
        assertEquals(DomainStrategy.IP_IF_NON_MATCH, profile.domainStrategy)
    }

    @Test
    fun dnsTypesUseTheirSerialNames() {
        val json = kotlinx.serialization.json.Json.encodeToString(
            RoutingProfile.serializer(),
            RoutingProfile(name = "p", remoteDNSType = DNSType.DOT, remoteDnsAddresses = mapOf(DNSType.DOH to "https://x/dns-query")),
        )
        assertTrue("\"RemoteDNSType\":\"DoT\"" in json, json)
        assertTrue("\"DoH\":\"https://x/dns-query\"" in json, json)
    }
}
