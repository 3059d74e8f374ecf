package llc.itdev.incy.theme

import androidx.compose.ui.graphics.Color

/** Status colours shared by every theme mode. */
object SemanticColors {
    /**
     * These stay fixed whichever ThemeMode or provider theme is active.
     */
    val success = Color(0xFF34C759)
    val warning = Color(0xFFFF9F0A)
    val error = Color(0xFFFF453A)
}
