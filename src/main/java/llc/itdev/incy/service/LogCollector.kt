package llc.itdev.incy.service

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the existing log files as (label, file) pairs.
 * If incy.log exists, it and its rotations incy_1..4.log are returned, each
 * labelled with its last-modified time. Otherwise the legacy app and Xray logs,
 * the given extra file and the optional helper log are returned, without
 * duplicate paths.
 */
object LogCollector {
    /**
     * Only paths that are existing regular files are returned. When incy.log exists, the legacy
     * names, extraFile and xrayHelperFile are all ignored.
     */
    fun collectLogFiles(dir: File, extraFile: File, xrayHelperFile: File?): List<Pair<String, File>> {
        val primary = File(dir, "incy.log")
        if (primary.isFile) {
            // The label uses the device's default locale, for example "incy_2.log · 2024-01-05
            // 13:07:42".
            val mtLabelFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val candidates = listOf(primary) + (1..4).map { File(dir, "incy_$it.log") }
            return candidates.filter { it.isFile }.map { f ->
                val mt = mtLabelFormat.format(Date(f.lastModified()))
                "${f.name} · $mt" to f
            }
        }

        val candidateNames = listOf("incy-app.log", "incy-app.log.1", "incy-error.log", "xray.log") +
                (1..5).map { "xray_$it.log" }
        val all = candidateNames.map { it to File(dir, it) } + listOf(extraFile.name to extraFile) +
                if (xrayHelperFile != null) listOf("xray-helper.log" to xrayHelperFile) else emptyList()
        // distinctBy keeps the first pair for each path, so an extraFile that matches a legacy
        // name keeps that legacy label.
        return all.filter { it.second.isFile }.distinctBy { it.second.absolutePath }
    }
}
