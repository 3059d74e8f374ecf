/*
 * Holds one server entry's connection settings as a flat, immutable record, with groups of
 * optional fields whose prefixes (hy2, wg, sstp, oc) set them apart and which stay null when
 * unused. Because it is a data class, equals, hashCode, copy and componentN functions are
 * generated from every constructor property. Only toString is written by hand, and it must be kept
 * in step with the property list.
 */
package llc.itdev.incy

/**
 * Every parameter except originalUrl has no default, so each constructor call must supply all of
 * them, while originalUrl may be omitted and then stays null. The Long flags such as isActive,
 * sstpAllowInsecure and ocAllowInsecure are non-null. The generated component functions follow
 * declaration order, so inserting a parameter mid-list shifts positional constructor calls and
 * destructuring. For example, component3 becomes the new field instead of address.
 */
data class ServerConfig(
    val id: String,
    val name: String,
    val address: String,
    val port: Long,
    val proxyProtocol: String,
    val uuid: String,
    val password: String?,
    val method: String?,
    val flow: String?,
    val encryption: String,
    val alterId: Long?,
    val network: String,
    val security: String,
    val sni: String?,
    val fingerprint: String?,
    val publicKey: String?,
    val shortId: String?,
    val spiderX: String?,
    val path: String?,
    val host: String?,
    val serviceName: String?,
    val authority: String?,
    val alpn: String?,
    val headerType: String?,
    val xhttpMode: String?,
    val xhttpExtra: String?,
    val kcpSeed: String?,
    val quicSecurity: String?,
    val quicKey: String?,
    val finalmask: String?,
    val pinnedPeerCertSha256: String?,
    val verifyPeerCertByName: String?,
    val echConfigList: String?,
    val mldsa65Verify: String?,
    val hy2Obfs: String?,
    val hy2ObfsPassword: String?,
    val hy2UpMbps: Long?,
    val hy2DownMbps: Long?,
    val wgAddress: String?,
    val wgReserved: String?,
    val wgMtu: Long?,
    val wgPresharedKey: String?,
    val wgAllowedIPs: String?,
    val wgPersistentKeepalive: Long?,
    val wgDns: String?,
    val noises: String?,
    val amneziaConfText: String?,
    val username: String?,
    val sstpSni: String?,
    val sstpDns: String?,
    val sstpAllowInsecure: Long,
    val sstpCaCert: String?,
    val ocGroup: String?,
    val ocSni: String?,
    val ocAllowInsecure: Long,
    val ocServerCertSha256: String?,
    val isActive: Long,
    val customDescription: String?,
    val fullConfigJson: String?,
    val subscriptionId: String?,
    val latency: Long?,
    val lastConnected: Long?,
    val createdAt: Long,
    val orderIndex: Long,
    val originalUrl: String? = null
) {
    // Builds the text by hand under the label "Servers(" rather than the class name. It lists each
    // property in declaration order and writes nulls as "null". A property added to the
    // constructor does not appear here until it is appended to this string.
    override fun toString(): String =
        "Servers(id=$id, name=$name, address=$address, port=$port, proxyProtocol=$proxyProtocol, uuid=$uuid" +
            ", password=$password, method=$method, flow=$flow, encryption=$encryption, alterId=$alterId" +
            ", network=$network, security=$security, sni=$sni, fingerprint=$fingerprint, publicKey=$publicKey" +
            ", shortId=$shortId, spiderX=$spiderX, path=$path, host=$host, serviceName=$serviceName" +
            ", authority=$authority, alpn=$alpn, headerType=$headerType, xhttpMode=$xhttpMode, xhttpExtra=$xhttpExtra" +
            ", kcpSeed=$kcpSeed, quicSecurity=$quicSecurity, quicKey=$quicKey, finalmask=$finalmask" +
            ", pinnedPeerCertSha256=$pinnedPeerCertSha256, verifyPeerCertByName=$verifyPeerCertByName" +
            ", echConfigList=$echConfigList, mldsa65Verify=$mldsa65Verify, hy2Obfs=$hy2Obfs" +
            ", hy2ObfsPassword=$hy2ObfsPassword, hy2UpMbps=$hy2UpMbps, hy2DownMbps=$hy2DownMbps" +
            ", wgAddress=$wgAddress, wgReserved=$wgReserved, wgMtu=$wgMtu, wgPresharedKey=$wgPresharedKey" +
            ", wgAllowedIPs=$wgAllowedIPs, wgPersistentKeepalive=$wgPersistentKeepalive, wgDns=$wgDns" +
            ", noises=$noises, amneziaConfText=$amneziaConfText, username=$username, sstpSni=$sstpSni" +
            ", sstpDns=$sstpDns, sstpAllowInsecure=$sstpAllowInsecure, sstpCaCert=$sstpCaCert, ocGroup=$ocGroup" +
            ", ocSni=$ocSni, ocAllowInsecure=$ocAllowInsecure, ocServerCertSha256=$ocServerCertSha256" +
            ", isActive=$isActive, customDescription=$customDescription, fullConfigJson=$fullConfigJson" +
            ", subscriptionId=$subscriptionId, latency=$latency, lastConnected=$lastConnected" +
            ", createdAt=$createdAt, orderIndex=$orderIndex, originalUrl=$originalUrl)"
}
