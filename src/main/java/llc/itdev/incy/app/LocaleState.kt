package llc.itdev.incy.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide, Compose-observable flag. Starts as `true`.
 */
object LocaleState {
    /**
     * Backed by Compose state, so composables reading it recompose when it changes.
     */
    var enabled: Boolean by mutableStateOf(true)
}
