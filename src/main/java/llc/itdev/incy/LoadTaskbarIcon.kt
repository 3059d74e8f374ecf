/*
 * Sets the taskbar icon from a classpath PNG chosen by the icon name state. Any error, such as an
 * unsupported taskbar, is ignored.
 */
package llc.itdev.incy

import androidx.compose.runtime.State
import java.awt.Taskbar
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

internal class LoadTaskbarIcon(
    private val iconName: State<String>
) {
    fun run() {
        try {
            // For example, "default" maps to icons/icon_1.png and "blue" maps to icons/blue.png.
            val iconPath =
                if (iconName.value == "default") "icons/icon_1.png" else "icons/${iconName.value}.png"
            // Falls back to icon.png. If both resources are missing, the stream is null and
            // nothing is set.
            val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(iconPath)
                ?: Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")
            stream?.use { s ->
                val image: BufferedImage? = ImageIO.read(s)
                if (image != null) Taskbar.getTaskbar().iconImage = image
            }
        } catch (_: Exception) {
        }
    }

}
