package llc.itdev.incy.service

/**
 * Base URL of the maker's servers (device registration, update feed): JVM system property
 * `incy.maker.url`, else env `INCY_MAKER_URL`. Unset, every call through [url] throws, so these
 * features fail the way their error paths have it.
 */
object MakerServer {
    /**
     * Read on each access; the property wins over the env, and trailing slashes are trimmed so
     * paths can start with '/'. A blank value counts as unset.
     */
    val base: String?
        get() = (System.getProperty("incy.maker.url") ?: System.getenv("INCY_MAKER_URL"))
            ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun url(path: String): String = (base ?: throw IllegalStateException("incy.maker.url is not set")) + path
}
