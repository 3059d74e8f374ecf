/*
 * Truncates a Number index with toInt, so 2.7 selects items[2], and returns that element passed
 * through mapper.
 */
package llc.itdev.incy.ui.settings

internal class IndexedItemSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val index = (value as Number).toInt()
        val selected = items[index]
        return mapper(selected)
    }
}
