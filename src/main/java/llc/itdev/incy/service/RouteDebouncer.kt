package llc.itdev.incy.service

/**
 * Requires two consecutive identical observations before changing the
 * confirmed route.
 *
 * While no route is confirmed, the first non-null observation is accepted
 * directly.  Afterwards a differing value becomes a pending candidate and is
 * accepted only if it repeats on the next observation.  A null or unchanged
 * observation clears the pending candidate.
 */
class RouteDebouncer<T : Any>(initial: T? = null) {
    private var current: T? = initial
    private var pending: T? = null

    /**
     * Returns true only when a pending candidate repeats; the first route accepted while none is
     * confirmed returns false.
     */
    fun confirm(route: T?): Boolean {
        if (route == null || route == current) {
            pending = null
            return false
        }
        if (current == null) {
            current = route
            return false
        }
        // For example, with B confirmed, observing A, A switches to A, while A, null, A does not.
        if (pending == route) {
            current = route
            pending = null
            return true
        }
        pending = route
        return false
    }

    /** Returns the route only if it is the confirmed one and differs from the fallback. */
    fun settle(route: T?, fallback: T): T? {
        confirm(route)
        // Null is returned while a change is still pending, because current still holds the old
        // route.
        return if (route != null && route == current && route != fallback) route else null
    }
}
