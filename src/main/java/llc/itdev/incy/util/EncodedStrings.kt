package llc.itdev.incy.util

/**
 * The maker's hidden server address. It is not kept in the program: it comes from the JVM system
 * property `incy.maker.url` (else the environment variable `INCY_MAKER_URL`), e.g. a local
 * stand-in server. Unset, [decodeFirst] is empty and the features that need it fail on their own
 * error paths.
 */
class EncodedStrings private constructor() {
    /** Base URL without a trailing slash, or "" when not configured. */
    fun decodeFirst(): String =
        (System.getProperty("incy.maker.url") ?: System.getenv("INCY_MAKER_URL") ?: "").trim().trimEnd('/')

    companion object {
        // The one shared instance. The constructor is private, and the value is read again on
        // every call, so a later property change takes effect.
        val instance: EncodedStrings = EncodedStrings()
    }
}
