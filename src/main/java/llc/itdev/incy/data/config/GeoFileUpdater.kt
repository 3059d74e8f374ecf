package llc.itdev.incy.data.config

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Stages geo file updates for [targetDir]: [tempDir] starts with copies of the files already
 * there, downloads overwrite them in place, and [applyUpdate] moves the named ones into
 * [targetDir]. Closing removes the staging directory, so a failed update leaves [targetDir] as it
 * was.
 */
class GeoFileUpdater(private val targetDir: File) : AutoCloseable {

    /**
     * The staging directory sits inside [targetDir], so the later move stays on one file system,
     * where ATOMIC_MOVE can succeed.
     */
    val tempDir: File = run {
        targetDir.mkdirs()
        // Only .dat files are copied in; other files in [targetDir] are not staged.
        Files.createTempDirectory(targetDir.toPath(), ".staging").toFile().also { dir ->
            targetDir.listFiles { f -> f.isFile && f.extension == "dat" }?.forEach { existing ->
                existing.copyTo(File(dir, existing.name), overwrite = true)
            }
        }
    }

    /** Moves each of [files] (names) from [tempDir] into [targetDir], replacing the old copy. */
    fun applyUpdate(files: List<String>) {
        // A name with no staged file throws NoSuchFileException, and the names before it have
        // already been moved.
        for (name in files) {
            val staged = File(tempDir, name).toPath()
            val target = File(targetDir, name).toPath()
            try {
                // With an atomic move, readers of [targetDir] see either the old or the new file,
                // never a half-written one.
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // The fallback still replaces the target but is not atomic.
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    override fun close() {
        // Also removes staged files that were never applied.
        tempDir.deleteRecursively()
    }
}
