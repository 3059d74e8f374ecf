package llc.itdev.incy.platform

import androidx.compose.ui.graphics.ImageBitmap

/** LRU bitmap cache holding at most 128 entries, ordered by access. */
class LruBitmapCache : LinkedHashMap<String, ImageBitmap?>(128, 0.75f, true) {
    /**
     * Access order is set in the constructor, so reads count as use and the least recently read
     * entry is dropped once a 129th is added.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>): Boolean {
        return size > 128
    }
}
