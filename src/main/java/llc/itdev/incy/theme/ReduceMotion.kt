/*
 * Chooses animation specs from the reduceMotionLocal flag. When the flag is true, both helpers
 * return snap(), which jumps straight to the target. Otherwise they return Motion's bouncy or fast
 * spring.
 */
package llc.itdev.incy.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/**
 * The default is false, so animations run unless a provider sets the flag.
 */
val reduceMotionLocal = compositionLocalOf { false }

@Composable
internal fun <T> motionSpatial(): FiniteAnimationSpec<T> {
    return if (reduceMotionLocal.current) {
        snap()
    } else {
        Motion.bouncySpring()
    }
}

@Composable
internal fun <T> motionPress(): FiniteAnimationSpec<T> {
    return if (reduceMotionLocal.current) {
        snap()
    } else {
        Motion.fastSpring()
    }
}
