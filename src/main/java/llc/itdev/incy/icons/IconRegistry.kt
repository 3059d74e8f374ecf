/*
 * Maps short lowercase string keys to Material icon vectors so callers can pick an icon by name
 * and supply their own fallback. Every lookup goes through one immutable map, built when the
 * object is first used. There is no other state and no required order of calls.
 */
package llc.itdev.incy.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.ui.graphics.vector.ImageVector

object IconRegistry {
    /**
     * Keys match exactly and by case, so "Send" or " send" miss and return the fallback. Some keys
     * name an idea rather than the icon that is drawn: "lifebuoy" gives MedicalServices and
     * "crown" gives EmojiEvents.
     */
    private val iconMap: Map<String, ImageVector> = mapOf(
        "send" to Icons.Default.Send,
        "bot" to Icons.Default.SmartToy,
        "chat" to Icons.Default.Chat,
        "message" to Icons.Default.Message,
        "mail" to Icons.Default.Email,
        "megaphone" to Icons.Default.Campaign,
        "bell" to Icons.Default.Notifications,
        "newspaper" to Icons.Default.Newspaper,
        "rss" to Icons.Default.RssFeed,
        "broadcast" to Icons.Default.Podcasts,
        "help" to Icons.Default.HelpOutline,
        "support" to Icons.Default.SupportAgent,
        "lifebuoy" to Icons.Default.MedicalServices,
        "info" to Icons.Default.Info,
        "book" to Icons.Default.MenuBook,
        "crown" to Icons.Default.EmojiEvents,
        "star" to Icons.Default.Star,
        "gem" to Icons.Default.Diamond,
        "rocket" to Icons.Default.RocketLaunch,
        "heart" to Icons.Default.Favorite,
    )

    @JvmStatic
    fun iconFor(name: String?, fallback: ImageVector): ImageVector {
        // Null, empty or whitespace-only names skip the map and return the fallback at once; for
        // example, "  " returns the fallback.
        if (name.isNullOrBlank()) return fallback
        return iconMap[name] ?: fallback
    }
}
