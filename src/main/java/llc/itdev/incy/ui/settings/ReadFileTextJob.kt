package llc.itdev.incy.ui.settings

import java.io.File

internal class ReadFileTextJob(private val file: File) {
    /** Attempt to read the file content and return the result if successful. */
    suspend operator fun invoke(): String? = runCatching { file.readText() }.getOrNull()
}
