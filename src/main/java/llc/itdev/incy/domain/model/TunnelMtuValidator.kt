package llc.itdev.incy.domain.model

/** Checks values against the allowed tunnel MTU range. */
object TunnelMtuValidator {
    private val MTU_RANGE = 1280..1500

    /**
     * Out-of-range values become null rather than being clamped: 1600 gives null, 1400 stays.
     */
    @JvmStatic
    fun coerceInMtuRange(mtu: Int?): Int? =
        mtu?.takeIf { it in MTU_RANGE }

    @JvmStatic
    fun isInMtuRange(mtu: Int?): Boolean =
        mtu != null && mtu in MTU_RANGE
}
