/*
 * Serializable gradient settings; every field has a default, so it starts disabled with no stops.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundGradientData(
    val enabled: Boolean = false,
    val stops: List<GradientStopData> = emptyList(),
    val angle: Double = 180.0
)
