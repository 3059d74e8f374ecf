/*
 * Downloads text from the given URL and turns it into a RoutingProfile, or returns null when
 * neither parser accepts it. Text that starts with the app's deep-link scheme is first reduced to
 * its embedded routing URL.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.runInterruptible
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.util.HttpDownloader

class ResolveRoutingProfileJob(
    private val service: DeepLinkHandler,
    private val content: String,
) {

    suspend fun run(): RoutingProfile? {
        // runInterruptible lets cancellation interrupt the blocking download. Trimming removes
        // surrounding whitespace before the prefix check.
        val fetched = runInterruptible { fetchContent(content) }.trim()

        AppLogger.debug("DeepLink", "Fetched content length: ${fetched.length}")

        return if (fetched.lowercase().startsWith("incy://")) {
            AppLogger.debug("DeepLink", "Content is a nested deep link, extracting routing data")
            // A nested link with no routing URL makes the whole run return null.
            val nestedUrl = service.findRoutingUrl(fetched) ?: return null
            // The JSON parser is tried first, the share-link decoder only when it yields null.
            RoutingProfile.parseJson(nestedUrl) ?: RoutingProfile.decodeShareLink(nestedUrl)
        } else {
            RoutingProfile.parseJson(fetched) ?: RoutingProfile.decodeShareLink(fetched)
        }
    }

    private fun fetchContent(url: String): String {
        return HttpDownloader.fetchText(url)
    }
}
