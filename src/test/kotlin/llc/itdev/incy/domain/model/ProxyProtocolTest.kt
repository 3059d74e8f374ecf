/*
 * Checks that ProxyProtocol.fromString matches a name whatever its case and returns VLESS for an
 * unknown name.
 */
package llc.itdev.incy.domain.model

import kotlin.test.Test
import kotlin.test.assertEquals

class ProxyProtocolTest {
    @Test
    fun fromStringIgnoresCaseAndFallsBackToVless() {
        assertEquals(ProxyProtocol.HYSTERIA2, ProxyProtocol.fromString("hysteria2"))
        assertEquals(ProxyProtocol.VLESS, ProxyProtocol.fromString("no-such-protocol"))
    }
}
