/*
 * One serializable gradient stop; color and position have no defaults, so both must be present
 * when decoding.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class GradientStopData(
    val color: String,
    val position: Double
)
