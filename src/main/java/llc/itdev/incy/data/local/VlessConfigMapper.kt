package llc.itdev.incy.data.local

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import llc.itdev.incy.ServerConfig
import llc.itdev.incy.domain.model.NoiseConfig
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Maps between VLESSConfig domain models and ServerConfig database rows.
 */
object VlessConfigMapper {
    fun toEntity(config: VLESSConfig): ServerConfig {
        // Конвертим port/alterId/hy2UpMbps/hy2DownMbps/wgMtu/
        // wgPersistentKeepalive/latency/orderIndex в `Long`,
        // `alpn` в `String?` через `joinToString(",")`,
        // `noises` в JSON-строку, а флаги в 1L/0L.
        return ServerConfig(
            id = config.id,
            name = config.name,
            address = config.address,
            port = config.port.toLong(),
            proxyProtocol = config.protocol.name,
            uuid = config.uuid,
            password = config.password,
            method = config.method,
            flow = config.flow,
            encryption = config.encryption,
            alterId = config.alterId?.toLong(),
            network = config.network,
            security = config.security,
            sni = config.sni,
            fingerprint = config.fingerprint,
            publicKey = config.publicKey,
            shortId = config.shortId,
            spiderX = config.spiderX,
            path = config.path,
            host = config.host,
            serviceName = config.serviceName,
            authority = config.authority,
            alpn = config.alpn?.joinToString(","),
            headerType = config.headerType,
            xhttpMode = config.xhttpMode,
            xhttpExtra = config.xhttpExtra,
            kcpSeed = config.kcpSeed,
            quicSecurity = config.quicSecurity,
            quicKey = config.quicKey,
            finalmask = config.finalmask,
            pinnedPeerCertSha256 = config.pinnedPeerCertSha256,
            verifyPeerCertByName = config.verifyPeerCertByName,
            echConfigList = config.echConfigList,
            mldsa65Verify = config.mldsa65Verify,
            hy2Obfs = config.hy2Obfs,
            hy2ObfsPassword = config.hy2ObfsPassword,
            hy2UpMbps = config.hy2UpMbps?.toLong(),
            hy2DownMbps = config.hy2DownMbps?.toLong(),
            wgAddress = config.wgAddress,
            wgReserved = config.wgReserved,
            wgMtu = config.wgMtu?.toLong(),
            wgPresharedKey = config.wgPresharedKey,
            wgAllowedIPs = config.wgAllowedIPs,
            wgPersistentKeepalive = config.wgPersistentKeepalive?.toLong(),
            wgDns = config.wgDns,
            noises = config.noises?.let { noisesList ->
                try {
                    Json.encodeToString(ListSerializer(NoiseConfig.serializer()), noisesList)
                } catch (_: Exception) {
                    // If encoding fails, the column gets null and the save still goes ahead. The
                    // row is written, but its noise settings are dropped and read back as null.
                    null
                }
            },
            amneziaConfText = config.amneziaConfText,
            username = config.username,
            sstpSni = config.sstpSni,
            sstpDns = config.sstpDns,
            sstpAllowInsecure = if (config.sstpAllowInsecure) 1L else 0L,
            sstpCaCert = config.sstpCaCert,
            ocGroup = config.ocGroup,
            ocSni = config.ocSni,
            ocAllowInsecure = if (config.ocAllowInsecure) 1L else 0L,
            ocServerCertSha256 = config.ocServerCertSha256,
            isActive = if (config.isActive) 1L else 0L,
            customDescription = config.customDescription,
            fullConfigJson = config.fullConfigJson,
            subscriptionId = config.subscriptionId,
            latency = config.latency?.toLong(),
            lastConnected = config.lastConnected,
            createdAt = config.createdAt,
            orderIndex = config.orderIndex.toLong(),
            originalUrl = config.originalUrl,
        )
    }

    /**
     * Rebuilds the domain config from a row. alpn is split on commas and empty pieces are removed,
     * so "h2,http/1.1" gives [h2, http/1.1]. An empty string, which toEntity writes for an empty
     * list, gives an empty list rather than [""]. Flag columns treat any non-zero value as true,
     * so both 1L and 2L map to true. allowInsecure is set to null because the row holds no such
     * value.
     */
    fun toDomain(entity: ServerConfig): VLESSConfig {
        // Битые JSON в noises дают null вместо исключения.
        return VLESSConfig(
            id = entity.id,
            name = entity.name,
            address = entity.address,
            port = entity.port.toInt(),
            protocol = ProxyProtocol.fromString(entity.proxyProtocol),
            uuid = entity.uuid,
            password = entity.password,
            method = entity.method,
            flow = entity.flow,
            encryption = entity.encryption,
            alterId = entity.alterId?.toInt(),
            network = entity.network,
            security = entity.security,
            sni = entity.sni,
            allowInsecure = null,
            fingerprint = entity.fingerprint,
            publicKey = entity.publicKey,
            shortId = entity.shortId,
            spiderX = entity.spiderX,
            path = entity.path,
            host = entity.host,
            serviceName = entity.serviceName,
            authority = entity.authority,
            alpn = entity.alpn?.split(",")?.filter { it.isNotEmpty() },
            headerType = entity.headerType,
            xhttpMode = entity.xhttpMode,
            xhttpExtra = entity.xhttpExtra,
            kcpSeed = entity.kcpSeed,
            quicSecurity = entity.quicSecurity,
            quicKey = entity.quicKey,
            finalmask = entity.finalmask,
            pinnedPeerCertSha256 = entity.pinnedPeerCertSha256,
            verifyPeerCertByName = entity.verifyPeerCertByName,
            echConfigList = entity.echConfigList,
            mldsa65Verify = entity.mldsa65Verify,
            hy2Obfs = entity.hy2Obfs,
            hy2ObfsPassword = entity.hy2ObfsPassword,
            hy2UpMbps = entity.hy2UpMbps?.toInt(),
            hy2DownMbps = entity.hy2DownMbps?.toInt(),
            wgAddress = entity.wgAddress,
            wgReserved = entity.wgReserved,
            wgMtu = entity.wgMtu?.toInt(),
            wgPresharedKey = entity.wgPresharedKey,
            wgAllowedIPs = entity.wgAllowedIPs,
            wgPersistentKeepalive = entity.wgPersistentKeepalive?.toInt(),
            wgDns = entity.wgDns,
            noises = entity.noises?.let { json ->
                try {
                    // Decodes the text that toEntity wrote back into a NoiseConfig list. When the
                    // column is null, this block is skipped and noises stays null.
                    Json.decodeFromString(ListSerializer(NoiseConfig.serializer()), json)
                } catch (_: Exception) {
                    null
                }
            },
            amneziaConfText = entity.amneziaConfText,
            username = entity.username,
            sstpSni = entity.sstpSni,
            sstpDns = entity.sstpDns,
            sstpAllowInsecure = entity.sstpAllowInsecure != 0L,
            sstpCaCert = entity.sstpCaCert,
            ocGroup = entity.ocGroup,
            ocSni = entity.ocSni,
            ocAllowInsecure = entity.ocAllowInsecure != 0L,
            ocServerCertSha256 = entity.ocServerCertSha256,
            isActive = entity.isActive != 0L,
            customDescription = entity.customDescription,
            subscriptionId = entity.subscriptionId,
            latency = entity.latency?.toInt(),
            lastConnected = entity.lastConnected,
            createdAt = entity.createdAt,
            orderIndex = entity.orderIndex.toInt(),
            fullConfigJson = entity.fullConfigJson,
            originalUrl = entity.originalUrl,
        )
    }
}
