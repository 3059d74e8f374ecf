/*
 * Holds a routing profile model that is serialized with kotlinx.serialization under mixed-case
 * JSON keys, along with companion factories for built-in and custom profiles and parsers for share
 * links and raw JSON. All incoming JSON first goes through normalizeKeys, which rewrites keys to
 * their canonical spelling and fills the typed DNS fields from legacy single-string DNS keys. It
 * is then decoded by a lenient Json instance, and any failure returns null instead of throwing.
 * Instance methods use stored timestamps and intervals to decide when geo data or the source need
 * refreshing. Profiles are immutable, so the helpers that reset geo state or attach a provider
 * return copies.
 */
package llc.itdev.incy.domain.model

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Default id, createdAt and updatedAt are evaluated separately for every instance, including on
 * decode when those keys are absent, so two decodes of the same id-less JSON get different ids.
 */
@Serializable
data class RoutingProfile(
    @SerialName("id") val id: String = UUID.randomUUID().toString(),
    @SerialName("Name") val name: String,
    @SerialName("description") val description: String = "",
    @SerialName("type") val type: RoutingType = RoutingType.GLOBAL,

    @SerialName("GlobalProxy") @Serializable(with = BoolAsStringSerializer::class) val globalProxy: Boolean = true,

    @SerialName("RemoteDNSType") val remoteDNSType: DNSType = DNSType.DOH,
    @SerialName("RemoteDNSDomain") val remoteDNSDomain: String = "https://cloudflare-dns.com/dns-query",
    @SerialName("RemoteDNSIP") val remoteDNSIP: String = "1.1.1.1",

    @SerialName("DomesticDNSType") val domesticDNSType: DNSType = DNSType.DOU,
    @SerialName("DomesticDNSDomain") val domesticDNSDomain: String = "",
    @SerialName("DomesticDNSIP") val domesticDNSIP: String = "8.8.8.8",

    @SerialName("FakeDNS") @Serializable(with = BoolAsStringSerializer::class) val enableFakeDNS: Boolean = false,
    @SerialName("remoteDnsAddresses") val remoteDnsAddresses: Map<DNSType, String> = emptyMap(),
    @SerialName("domesticDnsAddresses") val domesticDnsAddresses: Map<DNSType, String> = emptyMap(),

    @SerialName("DnsHosts") val dnsHosts: Map<String, String> = defaultDnsHosts,

    @SerialName("RemoteDns") val remoteDNS: String = "https://1.1.1.1/dns-query",
    @SerialName("DomesticDns") val domesticDNS: String = "8.8.8.8",

    @SerialName("Geoipurl") val geoipUrl: String = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
    @SerialName("Geositeurl") val geositeUrl: String = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
    @SerialName("LastUpdated") val geoDataUpdatedAt: String? = null,
    @SerialName("GeoipHash") val geoipHash: String? = null,
    @SerialName("GeositeHash") val geositeHash: String? = null,
    @SerialName("geoSource") val geoSource: String? = null,

    @SerialName("DirectSites") val directDomains: List<String> = emptyList(),
    @SerialName("ProxySites") val proxyDomains: List<String> = emptyList(),
    @SerialName("BlockSites") val blockDomains: List<String> = emptyList(),

    @SerialName("DirectIp") val directIP: List<String> = emptyList(),
    @SerialName("ProxyIp") val proxyIP: List<String> = emptyList(),
    @SerialName("BlockIp") val blockIP: List<String> = emptyList(),

    @SerialName("DomainStrategy") val domainStrategy: DomainStrategy = DomainStrategy.AS_IS,
    @SerialName("RouteOrder") val routeOrder: RouteOrder = RouteOrder.BLOCK_PROXY_DIRECT,

    @SerialName("UseChunkFiles") @Serializable(with = BoolAsStringSerializer::class) val useChunkFiles: Boolean = false,
    @SerialName("bypassPrivateIPs") val bypassPrivateIPs: Boolean = true,
    @SerialName("bypassLocalDNS") val bypassLocalDNS: Boolean = false,

    @SerialName("isDefault") val isBuiltIn: Boolean = false,
    @SerialName("isEditable") val isEditable: Boolean = true,
    @SerialName("sortOrder") val sortOrder: Int = 0,
    @SerialName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerialName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),

    @SerialName("sourceURL") val sourceUrl: String? = null,
    @SerialName("updateInterval") val updateInterval: Long = 24 * 3600L,
    @SerialName("sourceLastUpdated") val sourceLastUpdated: Long? = null,

    @SerialName("geoUpdateIntervalHours") val geoUpdateIntervalHours: Long? = null,
    @SerialName("providerGeoUpdateIntervalHours") val providerGeoUpdateIntervalHours: Long? = null,
    @SerialName("geoLastChecked") val geoLastChecked: Long? = null,

    @SerialName("providerSubscriptionId") val providerSubscriptionId: String? = null,
    @SerialName("providerName") val providerName: String? = null,
) {
    companion object {
        /**
         * Serves as the default for dnsHosts and is reused by the built-in profiles. It is
         * declared in the companion object, so the constructor default can refer to it.
         */
        val defaultDnsHosts: Map<String, String> = mapOf(
            "cloudflare-dns.com" to "1.1.1.1",
            "dns.google" to "8.8.8.8",
        )

        /**
         * Lists the exact spellings that normalizeKeys maps incoming keys onto, matched
         * case-insensitively. Keys not listed here, such as remoteDnsAddresses, geoSource and the
         * provider fields, pass through unchanged, so they decode only when spelled exactly as
         * their SerialName.
         */
        val CANONICAL_KEYS: List<String> = listOf(
            "id", "Name", "description", "type",
            "GlobalProxy", "RemoteDNSType", "RemoteDNSDomain", "RemoteDNSIP",
            "DomesticDNSType", "DomesticDNSDomain", "DomesticDNSIP",
            "FakeDNS", "DnsHosts", "RemoteDns", "DomesticDns",
            "Geoipurl", "Geositeurl", "LastUpdated", "GeoipHash", "GeositeHash",
            "DirectSites", "ProxySites", "BlockSites",
            "DirectIp", "ProxyIp", "BlockIp",
            "DomainStrategy", "RouteOrder",
            "UseChunkFiles", "bypassPrivateIPs", "bypassLocalDNS",
            "isDefault", "isEditable", "sortOrder", "createdAt", "updatedAt",
            "sourceURL", "updateInterval", "sourceLastUpdated", "hasSourceURL",
        )

        private val privateIPRanges: List<String> = listOf(
            "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
            "127.0.0.0/8", "169.254.0.0/16", "100.64.0.0/10",
            "192.0.0.0/24", "192.0.2.0/24", "198.51.100.0/24",
            "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4",
            "255.255.255.255/32",
            "::1/128", "fc00::/7", "fe80::/10", "ff00::/8",
            "::ffff:0:0/96", "100::/64",
        )

        private val defaultBlockDomains: List<String> = listOf(
            "domain:ads.google.com",
            "domain:analytics.google.com",
            "domain:doubleclick.net",
            "domain:googlesyndication.com",
            "domain:adservice.google.com",
        )

        /**
         * Returns a fresh instance on every call with the fixed id "default". It is marked
         * built-in and non-editable, has sortOrder 0, and routes the ads geosite category to
         * block.
         */
        fun defaultProfile(): RoutingProfile = RoutingProfile(
            id = "default",
            name = "Глобальный",
            description = "Весь трафик через VPN",
            type = RoutingType.GLOBAL,
            globalProxy = true,
            dnsHosts = defaultDnsHosts,
            blockDomains = listOf("geosite:category-ads"),
            routeOrder = RouteOrder.BLOCK_PROXY_DIRECT,
            isBuiltIn = true,
            isEditable = false,
            sortOrder = 0,
        )

        /**
         * Builds three profiles with fixed ids and sortOrder 0, 1 and 2. Every call creates new
         * instances, so their createdAt and updatedAt reflect the time of the call.
         */
        fun builtInProfiles(): List<RoutingProfile> = listOf(
            defaultProfile(),
            RoutingProfile(
                id = "bypass_lan",
                name = "Обход LAN",
                description = "Локальные адреса напрямую",
                type = RoutingType.BYPASS_LAN,
                globalProxy = true,
                dnsHosts = defaultDnsHosts,
                directIP = listOf(
                    "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
                    "169.254.0.0/16", "224.0.0.0/4", "255.255.255.255/32",
                ),
                blockDomains = listOf("geosite:category-ads"),
                routeOrder = RouteOrder.BLOCK_PROXY_DIRECT,
                bypassPrivateIPs = true,
                isBuiltIn = true,
                isEditable = false,
                sortOrder = 1,
            ),
            RoutingProfile(
                id = "bypass_cn",
                name = "Китай",
                description = "Китайские сайты напрямую",
                type = RoutingType.BYPASS_REGION,
                globalProxy = true,
                remoteDNSDomain = "https://cloudflare-dns.com/dns-query",
                domesticDNSIP = "223.5.5.5",
                dnsHosts = mapOf("cloudflare-dns.com" to "1.1.1.1"),
                directDomains = listOf("geosite:cn", "geosite:geolocation-cn"),
                directIP = listOf("geoip:cn", "geoip:private", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16"),
                blockDomains = listOf("geosite:category-ads"),
                domainStrategy = DomainStrategy.IP_IF_NON_MATCH,
                routeOrder = RouteOrder.BLOCK_PROXY_DIRECT,
                isBuiltIn = true,
                isEditable = false,
                sortOrder = 2,
            ),
        )

        // Creates an editable custom profile with the given name.
        fun createCustom(name: String): RoutingProfile = RoutingProfile(
            id = UUID.randomUUID().toString(),
            name = name,
            description = "Пользовательский профиль",
            type = RoutingType.CUSTOM,
            globalProxy = true,
            bypassLocalDNS = false,
            isBuiltIn = false,
            isEditable = true,
            sortOrder = 100,
        )

        /**
         * Parses the text, rebuilds the top-level object with canonical key names, and derives
         * typed DNS fields from legacy keys. It returns a JSON string, and it returns the input
         * unchanged when the text is not a JSON object or cannot be parsed.
         */
        private fun normalizeKeys(raw: String): String {
            return try {
                val element = Json.parseToJsonElement(raw)
                // Non-object JSON is left alone, so the decoder rejects it and the caller yields
                // null.
                if (element !is JsonObject) return raw
                val canonicalMap = CANONICAL_KEYS.associateBy { it.lowercase() }
                val map = LinkedHashMap<String, JsonElement>()
                for ((k, v) in element) {
                    val canonical = when {
                        // enableFakeDNS is accepted as an alias of FakeDNS in any letter case.
                        k.equals("enableFakeDNS", ignoreCase = true) -> "FakeDNS"
                        else -> canonicalMap[k.lowercase()]
                    }
                    // A key already in canonical spelling is always stored and overwrites a value
                    // placed earlier by a variant spelling. A variant spelling only takes the
                    // canonical slot while that slot is still empty.
                    if (canonical == k) {
                        map[k] = v
                    } else if (canonical != null && !map.containsKey(canonical)) {
                        map[canonical] = v
                    } else {
                        // If duplicate canonical key appears (e.g. GlobalProxy vs globalProxy),
                        // avoid clobbering the already-set value. Preserve the original key.
                        map[k] = v
                    }
                }
                for (side in listOf("Remote", "Domestic")) {
                    val legacyKey = "${side}Dns"
                    // The loop skips a side whose legacy key is absent or is not a primitive.
                    val legacy = map[legacyKey] as? JsonPrimitive ?: continue
                    val legacyUrl = legacy.content
                    val legacyType = when {
                        legacyUrl.startsWith("https://") -> "DoH"
                        legacyUrl.startsWith("tls://") -> "DoT"
                        legacyUrl.startsWith("tcp://") -> "TCP"
                        else -> "DoU"
                    }
                    val typeKey = "${side}DNSType"
                    // An explicit type already present wins over the type inferred from the URL
                    // prefix, and that type then decides which target key is filled.
                    if (!map.containsKey(typeKey)) map[typeKey] = JsonPrimitive(legacyType)
                    val type = (map[typeKey] as? JsonPrimitive)?.content
                    val targetKey = if (type == "DoH") "${side}DNSDomain" else "${side}DNSIP"
                    // Existing domain or IP values are never overwritten by the legacy URL.
                    if (!map.containsKey(targetKey)) map[targetKey] = JsonPrimitive(legacyUrl)
                }
                // LinkedHashMap keeps the original key order in the output.
                JsonObject(map).toString()
            } catch (e: Exception) {
                raw
            }
        }

        /**
         * ignoreUnknownKeys drops pass-through keys that have no property, such as hasSourceURL.
         * coerceInputValues replaces nulls for non-nullable properties and unknown enum values
         * with their defaults. isLenient accepts unquoted strings.
         */
        private val lenientJson = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            isLenient = true
        }

        /**
         * Returns null rather than throwing when neither decoding attempt produces a profile.
         */
        fun decodeShareLink(link: String): RoutingProfile? {
            val clean = link.filterNot { it.isWhitespace() }
            return try {
                // Converts the URL-safe Base64 alphabet to the standard one and pads to a multiple
                // of four. For example, a 10-character string gets two '=' characters, making it
                // 12.
                var b64 = clean.replace("-", "+").replace("_", "/")
                while (b64.length % 4 != 0) b64 += "="
                val json = String(Base64.getDecoder().decode(b64), Charsets.UTF_8)
                lenientJson.decodeFromString(serializer(), normalizeKeys(json))
            } catch (e: Exception) {
                // Retries with the whitespace-stripped text, padded but not alphabet-converted.
                try {
                    var b64 = clean
                    while (b64.length % 4 != 0) b64 += "="
                    val json = String(Base64.getDecoder().decode(b64), Charsets.UTF_8)
                    lenientJson.decodeFromString(serializer(), normalizeKeys(json))
                } catch (_: Exception) {
                    null
                }
            }
        }

        /**
         * Handles plain (not Base64) JSON through the same key normalization and lenient decoding,
         * returning null on any failure.
         */
        fun parseJson(json: String): RoutingProfile? = try {
            lenientJson.decodeFromString(serializer(), normalizeKeys(json))
        } catch (_: Exception) {
            null
        }
    }

    // Interval hours outside 0..8760 count as disabled.
    fun needsGeoUpdate(now: Long = System.currentTimeMillis()): Boolean {
        // A user-set interval overrides the provider interval. A missing interval, or one outside
        // 0..8760 hours, becomes 0, which disables updates.
        val hours = (geoUpdateIntervalHours ?: providerGeoUpdateIntervalHours ?: 0L).takeIf { it in 0L..8760L } ?: 0L
        if (hours == 0L) return false
        if (geoipUrl.isBlank() && geositeUrl.isBlank()) return false
        // A profile that has never been checked is due immediately.
        val lastCheck = geoLastChecked ?: return true
        // A clock set back before the last check also counts as due. Example: with 24 hours,
        // lastCheck 0 and now 86,400,000 ms, the update is due.
        return now < lastCheck || now - lastCheck >= hours * 3600_000L
    }

    // A blank URL counts as having no source.
    fun hasSourceURL(): Boolean = !sourceUrl.isNullOrBlank()

    // updateInterval is in seconds and is multiplied by 1000 to compare with the millisecond
    // clock. For example, the default 86,400 s becomes 86,400,000 ms. With a URL but no recorded
    // update, the source is always due.
    fun needsSourceUpdate(): Boolean {
        if (sourceUrl.isNullOrBlank()) return false
        val lastUpdate = sourceLastUpdated
        if (lastUpdate != null) {
            val elapsed = System.currentTimeMillis() - lastUpdate
            return elapsed >= updateInterval * 1000
        }
        return true
    }

    // Resets stored geo data state when the geo URLs differ from the given profile's.
    fun withGeoSourcesFrom(profile: RoutingProfile): RoutingProfile {
        // The same instance is returned when both URLs match. Otherwise, geoLastChecked is
        // cleared, so needsGeoUpdate treats the profile as never checked whenever an interval
        // applies.
        if (geoipUrl == profile.geoipUrl && geositeUrl == profile.geositeUrl) return this
        return copy(
            geoDataUpdatedAt = null,
            geoipHash = null,
            geositeHash = null,
            geoLastChecked = null,
        )
    }

    // If either side has a provider subscription id, the two match only when both ids are non-null
    // and equal. Otherwise, names are compared after trimming, with letter case significant.
    fun isSameProfile(other: RoutingProfile): Boolean {
        if (providerSubscriptionId != null || other.providerSubscriptionId != null) {
            return providerSubscriptionId != null &&
                providerSubscriptionId == other.providerSubscriptionId
        }
        return name.trim() == other.name.trim()
    }

    // A blank provider name becomes "Provider". The previous " [name]" suffix is removed first, so
    // repeated calls do not stack: "Home [A]" with provider "B" becomes "Home [B]". The user geo
    // interval and last check are cleared, so the provider interval applies and a check is due
    // when an interval is set.
    fun withProvider(subscriptionId: String, providerName: String, providerGeoHours: Long?): RoutingProfile {
        val cleanProviderName = providerName.trim().ifBlank { "Provider" }
        val baseName = this.providerName?.let { name.removeSuffix(" [$it]") } ?: name
        return copy(
            name = "${baseName.trim()} [$cleanProviderName]",
            geoUpdateIntervalHours = null,
            geoLastChecked = null,
            providerSubscriptionId = subscriptionId,
            providerName = cleanProviderName,
            providerGeoUpdateIntervalHours = providerGeoHours,
        )
    }
}
