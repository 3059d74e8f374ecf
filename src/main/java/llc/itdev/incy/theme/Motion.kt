/*
 * Defines shared animation specs: a 180 ms tween with a quick-start, slow-settle cubic easing, and
 * two springs that differ in damping and stiffness. Each function is generic, so one definition
 * serves any animated value type.
 */
package llc.itdev.incy.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object Motion {
    val emphasizedEasing: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    fun <T> emphasizedTween(): FiniteAnimationSpec<T> = tween(
        durationMillis = 180,
        easing = emphasizedEasing,
    )

    /**
     * A damping ratio of 0.85 is below 1, so the spring overshoots slightly before it settles.
     */
    fun <T> bouncySpring(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.85f,
        stiffness = Spring.StiffnessMediumLow,
    )

    fun <T> fastSpring(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.7f,
        stiffness = Spring.StiffnessHigh,
    )
}
