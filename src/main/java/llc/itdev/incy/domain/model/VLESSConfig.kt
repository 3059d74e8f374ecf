/*
 * Immutable server model shared by every supported protocol. Common endpoint fields come first,
 * followed by protocol-specific groups (TLS/Reality, transport, Hysteria2, WireGuard and
 * AmneziaWG, SSTP, OpenConnect) that stay null or at their defaults when unused. A new instance
 * gets a random UUID id and the current time as createdAt, so two entries built separately differ
 * in id even when their settings are identical; copy() keeps both values. Only name, address and
 * port have no default. Because the class is @Serializable, any field added later needs a default,
 * or older JSON that lacks it fails to decode.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * One server entry. Field names follow the `servers` table columns (see VlessConfigMapper);
 * [host] is the transport Host header, [address] the server address. [allowInsecure],
 * [customName], [lastDownloadSpeedBps] and the fields after it have no column and are not stored.
 */
@Serializable
data class VLESSConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String,
    val port: Int,
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val uuid: String = "",
    val password: String? = null,
    val method: String? = null,
    val flow: String? = null,
    val encryption: String = "none",
    val alterId: Int? = null,
    val network: String = "tcp",
    val security: String = "none",
    val sni: String? = null,
    val allowInsecure: Boolean? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val path: String? = null,
    val host: String? = null,
    val serviceName: String? = null,
    val authority: String? = null,
    val alpn: List<String>? = null,
    val headerType: String? = null,
    val xhttpMode: String? = null,
    val xhttpExtra: String? = null,
    val kcpSeed: String? = null,
    val quicSecurity: String? = null,
    val quicKey: String? = null,
    val finalmask: String? = null,
    val pinnedPeerCertSha256: String? = null,
    val verifyPeerCertByName: String? = null,
    val echConfigList: String? = null,
    val mldsa65Verify: String? = null,
    val hy2Obfs: String? = null,
    val hy2ObfsPassword: String? = null,
    val hy2UpMbps: Int? = null,
    val hy2DownMbps: Int? = null,
    val wgAddress: String? = null,
    val wgReserved: String? = null,
    val wgMtu: Int? = null,
    val wgPresharedKey: String? = null,
    val wgAllowedIPs: String? = null,
    val wgPersistentKeepalive: Int? = null,
    val wgDns: String? = null,
    val noises: List<NoiseConfig>? = null,
    val amneziaConfText: String? = null,
    val username: String? = null,
    val sstpSni: String? = null,
    val sstpDns: String? = null,
    val sstpAllowInsecure: Boolean = false,
    val sstpCaCert: String? = null,
    val ocGroup: String? = null,
    val ocSni: String? = null,
    val ocAllowInsecure: Boolean = false,
    val ocServerCertSha256: String? = null,
    val isActive: Boolean = false,
    val customDescription: String? = null,
    val fullConfigJson: String? = null,
    val subscriptionId: String? = null,
    val latency: Int? = null,
    val lastConnected: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val orderIndex: Int = 0,
    val customName: String? = null,
    val lastDownloadSpeedBps: Long? = null,
    val sit: Int? = null,
    val sil: Int? = null,
    val mtu: Int? = null,
    val tti: Int? = null,
    val fragmentPackets: String? = null,
    val fragmentLength: String? = null,
    val fragmentInterval: String? = null,
    val originalUrl: String? = null,
) {
    // A user-set customName wins over name: name "DE-1" with customName "Work" shows "Work". An
    // empty customName still wins, because only null falls back to name.
    val displayName: String get() = customName ?: name

    /**
     * Coarse identity an entry keeps across a subscription re-fetch (renames and endpoint
     * changes included): its protocol.
     */
    val stableKey: String get() = protocol.name
}
