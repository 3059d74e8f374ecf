/*
 * Maps a RoutingProfile's DNS settings, for the domestic or the remote side, to per-type addresses
 * and back. defaultDnsByType fills an address for every DNSType. resolveDnsAddress formats the one
 * for the side's current type. copyWithDns stores a chosen type and map and keeps the single-value
 * domain, IP and formatted fields in step.
 */
package llc.itdev.incy.domain.model

object RoutingDnsResolver {
    @JvmStatic
    fun defaultDnsByType(profile: RoutingProfile, remote: Boolean): Map<DNSType, String> {
        val custom = if (remote) profile.remoteDnsAddresses else profile.domesticDnsAddresses
        val defaultType = if (remote) profile.remoteDNSType else profile.domesticDNSType
        val customDoh = if (remote) profile.remoteDNSDomain else profile.domesticDNSDomain
        val customAddress = if (remote) profile.remoteDNSIP else profile.domesticDNSIP
        val fallback = if (remote) "8.8.8.8" else "1.1.1.1"
        return buildMap {
            DNSType.entries.forEach { type ->
                put(type, custom[type] ?: when (type) {
                    DNSType.DOH -> customDoh.ifBlank {
                        val host = customAddress.ifBlank { fallback }.let { if (':' in it && !it.startsWith("[")) "[$it]" else it }
                        "https://$host/dns-query"
                    }
                    defaultType -> customAddress.ifBlank { fallback }
                    else -> fallback
                })
            }
        }
    }

    @JvmStatic
    fun copyWithDns(
        profile: RoutingProfile,
        localType: DNSType,
        localAddresses: Map<DNSType, String>,
        remoteType: DNSType,
        remoteAddresses: Map<DNSType, String>,
    ): RoutingProfile {
        // getValue throws if the map lacks the chosen type, and formatAddress throws on bad input,
        // so no profile is returned in either case.
        val local = DnsAddressFormatter.formatAddress(localType, localAddresses.getValue(localType))
        val remote = DnsAddressFormatter.formatAddress(remoteType, remoteAddresses.getValue(remoteType))
        val localDoh = if (localType == DNSType.DOH) local else localAddresses[DNSType.DOH].orEmpty()
        val remoteDoh = if (remoteType == DNSType.DOH) remote else remoteAddresses[DNSType.DOH].orEmpty()
        return profile.copy(
            domesticDNSType = localType,
            domesticDNSDomain = localDoh,
            domesticDNSIP = if (localType == DNSType.DOH) "" else local.substringAfter("://"),
            remoteDNSType = remoteType,
            remoteDNSDomain = remoteDoh,
            remoteDNSIP = if (remoteType == DNSType.DOH) "" else remote.substringAfter("://"),
            domesticDnsAddresses = localAddresses,
            remoteDnsAddresses = remoteAddresses,
            domesticDNS = local,
            remoteDNS = remote,
        )
    }

    @JvmStatic
    fun resolveDnsAddress(profile: RoutingProfile, remote: Boolean): String {
        val type = if (remote) profile.remoteDNSType else profile.domesticDNSType
        // Going through defaultDnsByType means a missing map entry still yields an address.
        return DnsAddressFormatter.formatAddress(type, defaultDnsByType(profile, remote).getValue(type))
    }
}
