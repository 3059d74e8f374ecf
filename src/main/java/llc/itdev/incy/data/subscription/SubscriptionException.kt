/*
 * Defines the failure types of subscription fetching, with one nested subclass per kind so callers
 * can tell them apart with is checks or when.
 */
package llc.itdev.incy.data.subscription

/** Why a subscription could not be fetched or read. */
open class SubscriptionException(message: String) : Exception(message) {
    class NetworkException(message: String) : SubscriptionException(message)
    /**
     * Keeps the status code as a property and builds the message from it: 404 gives "HTTP 404".
     */
    class HttpStatusException(val code: Int) : SubscriptionException("HTTP $code")
    class InvalidContentException(message: String) : SubscriptionException(message)
    class NoConfigException : SubscriptionException("No servers found in subscription")

    companion object {
        /**
         * Returns a NetworkException typed as the base class, for callers that only need a
         * SubscriptionException.
         */
        fun networkError(message: String): SubscriptionException = NetworkException(message)
    }
}
