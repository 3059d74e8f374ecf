package llc.itdev.incy.domain.model

/**
 * Items are grouped by [id]; for each slot of [defaults] the first pass matches an item with the same id
 * by [first], the second by [second], the third takes any remaining item with the same id.
 * Matching is one-to-one and removes candidates as they are consumed.
 */
inline fun <T> List<T>.mergeByKeys(
    defaults: List<T>,
    id: (T) -> String,
    first: (T) -> String,
    second: (T) -> String,
): List<T> {
    // Each bucket is mutable so matched items are removed and cannot fill two slots.
    val buckets = groupBy(id).mapValues { it.value.toMutableList() }
    val matched = arrayOfNulls<Any?>(defaults.size)
    // Passes run in order of strictness, so exact key matches claim items before the looser
    // passes.
    repeat(3) { pass ->
        defaults.forEachIndexed { d, default ->
            if (matched[d] != null) return@forEachIndexed
            val bucket = buckets[id(default)] ?: return@forEachIndexed
            val found = bucket.indexOfFirst { candidate ->
                when (pass) { 0 -> first(candidate) == first(default); 1 -> second(candidate) == second(default); else -> true }
            }
            if (found >= 0) matched[d] = bucket.removeAt(found)
        }
    }
    // Slots that found no item stay null despite the List<T> type.
    @Suppress("UNCHECKED_CAST")
    return matched.asList() as List<T>
}
