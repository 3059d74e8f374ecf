/*
 * Plain enum of three link kinds, with no serialization annotations.
 */
package llc.itdev.incy.domain.model

enum class SubscriptionLinkType {
    CHANNEL,
    SUPPORT,
    WEBSITE,
}
