/*
 * Binds a fixed first string, so invoking with one argument calls callback(value, argument).
 */
package llc.itdev.incy.ui.settings

internal class StringPairCallback(
    private val callback: (String, String) -> Unit,
    private val value: String,
) : (String) -> Unit {
    override fun invoke(value: String) =
        callback(this.value, value)
}
