/*
 * Serializable gradient of color stops and an angle; absent fields decode to no stops and 135.0.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class GradientData(
    val stops: List<GradientStopData> = emptyList(),
    val angle: Double = 135.0
)
