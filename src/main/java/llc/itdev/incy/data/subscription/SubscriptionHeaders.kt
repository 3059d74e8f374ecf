package llc.itdev.incy.data.subscription

import llc.itdev.incy.domain.model.SubscriptionMetadata
import okhttp3.Headers

/** The subscription metadata carried by these response headers (one value per name). */
fun Headers.toMetadata(): SubscriptionMetadata =
    SubscriptionMetadata.parse(names().associateWith { this[it] ?: "" })

/**
 * A `profile-update-interval` value (whole hours) in milliseconds, e.g. "12" gives 43,200,000.
 * Zero, negative, non-numeric and oversized values give null, as for the header.
 */
fun SubscriptionMetadata.Companion.parseHoursToMillis(value: String): Long? =
    value.trim().toLongOrNull()
        ?.takeIf { it in 1L..(Long.MAX_VALUE / 3_600_000L) }
        ?.let { it * 3_600_000L }
