/*
 * A function that ignores its argument and always returns null.
 */
package llc.itdev.incy.ui.settings

internal object NullResultFunction : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        null
}
