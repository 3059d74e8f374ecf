/*
 * Describes one backup as a kotlinx-serializable record whose appVersion, manualConfigs and
 * selectedProfileId are read and written under the JSON keys incyVersion, configs and
 * activeProfileId. Omitted lists and settings decode as empty, and settings and platformExtras
 * stay raw JsonElement maps.
 */
package llc.itdev.incy.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Backup payload holding subscriptions, manual configs, routing profiles, favorites and settings,
 * plus an optional map of platform-specific extras.
 */
@Serializable
data class BackupPayload(
    val version: Int,
    val platform: String,
    @SerialName("incyVersion")
    val appVersion: String,
    val createdAt: String,
    val subscriptions: List<Subscription> = emptyList(),
    @SerialName("configs")
    val manualConfigs: List<VLESSConfig> = emptyList(),
    val routingProfiles: List<RoutingProfile> = emptyList(),
    @SerialName("activeProfileId")
    val selectedProfileId: String? = null,
    val favorites: List<String> = emptyList(),
    val settings: Map<String, JsonElement> = emptyMap(),
    val platformExtras: Map<String, JsonElement>? = null,
) {
    /**
     * These count getters have no backing field, so each read recomputes from the current lists
     * and none is serialized.
     */
    val subscriptionCount: Int
        get() = subscriptions.size

    val manualConfigCount: Int
        get() = manualConfigs.size

    val favoriteCount: Int
        get() = favorites.size

    val settingsCount: Int
        get() = settings.size
}
