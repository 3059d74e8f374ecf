/*
 * Provides composition locals for the dimension set and a reduce-motion flag; this flag is
 * separate from reduceMotionLocal, which the motion helpers read.
 */
package llc.itdev.incy.theme

import androidx.compose.runtime.compositionLocalOf

object ThemeLocals {
    val LocalDimens = compositionLocalOf { IncyDimens() }
    val LocalReduceMotion = compositionLocalOf { false }
}
