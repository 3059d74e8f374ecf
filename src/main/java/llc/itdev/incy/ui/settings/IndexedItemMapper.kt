/*
 * Treats its argument as a Number index into items and passes that element through mapper; a
 * non-Number or an out-of-range index throws.
 */
package llc.itdev.incy.ui.settings

internal class IndexedItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val index = (value as Number).toInt()
        val item = items[index]
        return mapper(item)
    }
}
