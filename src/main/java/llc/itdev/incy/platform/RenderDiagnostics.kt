/*
 * Picks a software renderer on Windows when saved preferences turn hardware acceleration off, and
 * builds a one-line summary of the renderer a window uses. configureIfNeeded reads the preferences
 * file through readHardwareAcceleration and, only when it gets false, writes the render system
 * properties, so it affects only renderers created after it runs. describe walks the window's
 * component tree to its first SkiaLayer and reports that layer's API and info next to the related
 * system properties.
 */
package llc.itdev.incy.platform

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.jetbrains.skiko.SkiaLayer

object RenderDiagnostics {
    /**
     * 5 * 60 * 1000 = 300000 ms, so five minutes.
     */
    const val HIDDEN_WINDOW_RELEASE_MS = 5 * 60 * 1000L

    fun describe(window: Window): String {
        return try {
            val layer = findSkiaLayer(window)
            // Renderer info is split into lines, trimmed, and blank lines dropped, so "A\n  B\n\n"
            // becomes "A; B".
            val info = layer?.renderInfo?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString("; ")
            val renderApi = layer?.renderApi ?: "unknown"
            val skikoRenderApi = System.getProperty("skiko.renderApi", "default")
            // The general priority property wins; the DirectX-specific one is only a fallback,
            // then "auto".
            val gpuPriority = System.getProperty("skiko.gpu.priority")
                ?: System.getProperty("skiko.directx.gpu.priority")
                ?: "auto"
            "renderApi=$renderApi property=$skikoRenderApi gpuPriority=$gpuPriority info=[${info ?: "unavailable"}]"
        } catch (e: Exception) {
            "renderApi=unavailable (${e.javaClass.simpleName})"
        }
    }

    fun configureIfNeeded() {
        if (!OsDetector.isWindows) return
        configure(
            preferencesFile = AppPaths.preferencesFile,
            properties = System.getProperties(),
            environmentOverride = System.getenv("SKIKO_RENDER_API")
        )
    }

    internal fun configure(
        preferencesFile: File,
        properties: Properties,
        environmentOverride: String?,
    ) {
        // A render API already chosen through the environment variable or the property is kept,
        // and nothing is changed.
        if (!environmentOverride.isNullOrBlank() || !properties.getProperty("skiko.renderApi").isNullOrBlank()) return
        if (!readHardwareAcceleration(preferencesFile)) {
            properties.setProperty("skiko.renderApi", "SOFTWARE_FAST")
            properties.setProperty("sun.java2d.d3d", "false")
            properties.setProperty("sun.java2d.opengl", "false")
            System.err.println("[Render] Hardware acceleration disabled: SOFTWARE_FAST")
        }
    }

    /**
     * Only a JSON boolean literal under hardwareAcceleration counts; a quoted "false", a number, a
     * missing key, a non-object root, malformed JSON or an unreadable file all give true.
     */
    internal fun readHardwareAcceleration(preferencesFile: File): Boolean {
        return try {
            val preferences = Json.parseToJsonElement(preferencesFile.readText()) as? JsonObject
            (preferences?.get("hardwareAcceleration") as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: true
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Depth-first search in child order that returns the first SkiaLayer found; a null component
     * gives null.
     */
    private fun findSkiaLayer(component: Component?): SkiaLayer? {
        if (component is SkiaLayer) return component
        if (component is Container) {
            for (child in component.components) {
                val found = findSkiaLayer(child)
                if (found != null) return found
            }
        }
        return null
    }
}
