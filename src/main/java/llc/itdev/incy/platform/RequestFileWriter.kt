package llc.itdev.incy.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Writes a request file (a config handed to the worker) readable and writable by its owner only.
 */
object RequestFileWriter {
    fun write(file: File, text: String) {
        val path = file.toPath()
        val posix = path.fileSystem.supportedFileAttributeViews().contains("posix")
        if (posix) {
            if (Files.notExists(path)) {
                Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } else {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
            }
        }
        Files.write(path, text.toByteArray(Charsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        if (!posix) OsDetector.restrictWindowsPermissions(file.absolutePath)
    }
}
