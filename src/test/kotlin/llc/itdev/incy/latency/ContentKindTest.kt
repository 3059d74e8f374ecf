/*
 * Checks ContentKind.detect on each kind of input. Surrounding whitespace and a leading byte order
 * mark are ignored, two link lines count as multiple configs, and a text with Interface and Peer
 * sections is classed as VLESS_CONFIG.
 */
package llc.itdev.incy.latency

import kotlin.test.Test
import kotlin.test.assertEquals

class ContentKindTest {
    @Test
    fun detectsEachKind() {
        assertEquals(ContentKind.SUBSCRIPTION, ContentKind.detect("  https://sub.example/list \n"))
        assertEquals(ContentKind.VLESS_CONFIG, ContentKind.detect("\uFEFFvless://id@h:443#n"))
        assertEquals(ContentKind.SHADOWSOCKS_CONFIG, ContentKind.detect("ss://abc@h:1"))
        assertEquals(ContentKind.MULTIPLE_CONFIGS, ContentKind.detect("vless://a@h:1\ntrojan://b@h:2"))
        assertEquals(ContentKind.ROUTING_PROFILE, ContentKind.detect("incy://routing/add/abc"))
        assertEquals(ContentKind.VLESS_CONFIG, ContentKind.detect("[Interface]\nPrivateKey = x\n[Peer]\nPublicKey = y"))
        assertEquals(ContentKind.UNKNOWN, ContentKind.detect("hello"))
    }
}
