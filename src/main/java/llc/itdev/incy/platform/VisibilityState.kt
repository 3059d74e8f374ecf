/*
 * Holds one process-wide visibility flag that starts as true; callers change it with set, and
 * observers read it as a StateFlow or wait on it.
 */
package llc.itdev.incy.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

object VisibilityState {
    private val _visible = MutableStateFlow(true)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    fun set(visible: Boolean) {
        _visible.value = visible
    }

    /** Suspends until the visibility flag is true. */
    suspend fun awaitVisible() {
        // Returns at once if the flag is already true; otherwise it suspends until set(true) is
        // called.
        visible.first { it }
    }
}
