package llc.itdev.incy.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Loads a 32x32 icon for a process / app.
 *
 * [path] is the executable path (part of the cache key and fallback source).
 * [iconHint] is an optional icon string, either:
 *   - a path to an icon file
 *   - an icon theme name (e.g. "firefox", "kate")
 * When the hint yields no image, the system icon of [path] (or of its enclosing .app bundle) is used.
 */
object IconLoader {

    private val slots = Semaphore(2)
    private val cache = LruBitmapCache()

    suspend fun load(path: String, iconHint: String? = null): ImageBitmap? = withContext(Dispatchers.IO) {
        val key = "$path|${iconHint.orEmpty()}"
        // Hits return the stored value even when it is null, so a failed load is cached and never
        // retried until evicted.
        synchronized(cache) { if (cache.containsKey(key)) return@withContext cache[key] }
        // At most two icon loads run at once; cache hits skip this gate.
        slots.acquire()
        try {
            val img: ImageBitmap? = runCatching {
                val buffered = resolveIconFile(iconHint)
                    ?.takeIf { it.length() <= 2 * 1024 * 1024 }
                    ?.let { javax.imageio.ImageIO.read(it) }
                    ?: run {
                        // For "/Applications/Foo.app/Contents/MacOS/Foo" the index of ".app/" plus
                        // 4 cuts to "/Applications/Foo.app", so the bundle icon is used instead of
                        // the binary's.
                        val appIdx = path.indexOf(".app/")
                        val extractFrom = if (appIdx >= 0) path.substring(0, appIdx + 4) else path
                        val target = File(extractFrom)
                        if (!target.exists()) return@runCatching null
                        // FileSystemView and icon painting run on the Swing event thread.
                        withContext(Dispatchers.Swing) {
                            val icon = javax.swing.filechooser.FileSystemView
                                .getFileSystemView().getSystemIcon(target, 32, 32) ?: return@withContext null
                            BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB).also { bmp ->
                                val g = bmp.createGraphics()
                                try { icon.paintIcon(null, g, 0, 0) } finally { g.dispose() }
                            }
                        }
                    } ?: return@runCatching null
                // Any other size is redrawn into 32x32 with bicubic interpolation; non-square
                // sources are stretched, not letterboxed.
                val scaled = if (buffered.width == 32 && buffered.height == 32) buffered
                    else BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB).also { bmp ->
                        val g = bmp.createGraphics()
                        try {
                            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                            g.drawImage(buffered, 0, 0, 32, 32, null)
                        } finally { g.dispose() }
                    }
                // The image is round-tripped through PNG bytes so Skia can decode it into a
                // Compose bitmap.
                val bytes = java.io.ByteArrayOutputStream().use { out ->
                    javax.imageio.ImageIO.write(scaled, "png", out)
                    out.toByteArray()
                }
                org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                null
            }
            // Written under the same lock as the lookup because the map reorders itself on every
            // read.
            synchronized(cache) { cache[key] = img }
            img
        } finally {
            // Released in finally so a thrown cancellation cannot leak a slot.
            slots.release()
        }
    }

    /**
     * Resolves an icon hint string to a File on disk.
     * Handles: absolute path, relative path, icon theme name.
     */
    private fun resolveIconFile(hint: String?): File? {
        if (hint.isNullOrBlank()) return null

        // 1. Absolute or relative file path
        val f = File(hint)
        if (f.isFile) return f

        // 2. Icon theme name -> standard search dirs, then pixmaps
        if (!hint.contains('/') && !hint.contains('\\')) {
            val dirs = listOf(
                File(System.getProperty("user.home"), ".local/share/icons"),
                File(System.getProperty("user.home"), ".icons"),
                File("/usr/share/icons")
            )
            val themes = listOf("hicolor", "Adwaita", "breeze")
            val sizes = listOf("32x32", "48x48", "64x64", "256x256")
            val candidates = mutableListOf<File>()
            for (dir in dirs) {
                for (theme in themes) {
                    for (size in sizes) {
                        // Order is directory, then theme, then size, so a 32x32 icon in a later
                        // directory loses to a 256x256 one in an earlier directory.
                        candidates += File(dir, "$theme/$size/apps/$hint.png")
                    }
                }
            }
            return candidates.firstOrNull { it.isFile }
                ?: File("/usr/share/pixmaps/$hint.png").takeIf { it.isFile }
                ?: File("/usr/share/pixmaps/$hint.xpm").takeIf { it.isFile }
        }

        return null
    }
}
