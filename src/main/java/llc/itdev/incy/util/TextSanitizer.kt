package llc.itdev.incy.util

/** Removes control characters (other than tab and line breaks) and bidi overrides from text. */
object TextSanitizer {
    /**
     * Tab, LF and CR (\x09, \x0A, \x0D) are outside the class, so they are kept.
     */
    private val unsafe = Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]")

    fun sanitize(value: String): String = value.replace(unsafe, "")
}
