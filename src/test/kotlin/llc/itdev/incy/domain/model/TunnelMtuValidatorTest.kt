/*
 * Checks that coerceInMtuRange returns any MTU from 1280 to 1500 inclusive unchanged and gives
 * null for a value one step outside either bound.
 */
package llc.itdev.incy.domain.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TunnelMtuValidatorTest {
    @Test
    fun keepsBoundsAndDropsValuesOutside() {
        assertEquals(1280, TunnelMtuValidator.coerceInMtuRange(1280))
        assertEquals(1500, TunnelMtuValidator.coerceInMtuRange(1500))
        assertNull(TunnelMtuValidator.coerceInMtuRange(1279))
        assertNull(TunnelMtuValidator.coerceInMtuRange(1501))
    }
}
