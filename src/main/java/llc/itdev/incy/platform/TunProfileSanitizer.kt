package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Reduces a Windows TUN profile to the top-level sections in [WORKER_SECTIONS] and rebuilds its
 * `api` section as a stats-only API.
 */
object TunProfileSanitizer {
    /** Top-level sections kept in a Windows TUN profile (compared case-insensitively). */
    internal val WORKER_SECTIONS = setOf(
        "inbounds", "outbounds", "routing", "dns", "fakedns", "stats", "policy",
        "api", "burstobservatory", "observatory",
    )

    /**
     * A listen address is kept only if it equals this value; any other is dropped.
     */
    private const val API_LISTEN = "127.0.0.1:10813"

    /**
     * Parses [config], drops unknown top-level sections and rebuilds `api` with only
     * `StatsService`, keeping its tag (default `api`) and its listen value only when it is
     * [API_LISTEN]. Invalid JSON throws from [JSONObject]; the caller decides how to surface it.
     */
    fun prepare(config: String): JSONObject {
        val root = JSONObject(config)
        // Section names are matched case-insensitively, so "Inbounds" is kept while unknown
        // sections are removed.
        val unknownSections = root.keySet().filter { it.lowercase(Locale.ROOT) !in WORKER_SECTIONS }
        unknownSections.forEach(root::remove)
        if (unknownSections.isNotEmpty()) {
            AppLogger.info(
                "WinTun",
                "Windows TUN profile: dropped top-level ${unknownSections.sorted()}",
            )
        }
        // The api section may use any casing; it is rewritten under the lowercase key "api".
        val apiKey = root.keySet().firstOrNull { it.equals("api", ignoreCase = true) }
        // A non-object api value is left as it is, since optJSONObject returns null for it.
        apiKey?.let(root::optJSONObject)?.let { api ->
            root.remove(apiKey)
            val tag = api.optString("tag").ifBlank { "api" }
            root.put(
                "api",
                JSONObject().apply {
                    put("tag", tag)
                    // StatsService is the only API service exposed to the profile.
                    put("services", JSONArray().put("StatsService"))
                    if (api.optString("listen") == API_LISTEN) put("listen", API_LISTEN)
                },
            )
        }
        return root
    }
}
