/*
 * Turns byte counts into readable strings in binary units (powers of 1024) with at most two
 * decimal places. formatSpeed and formatCompact both build on formatSize, adding "/s" or removing
 * spaces.
 */
package llc.itdev.incy.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object FileSizeFormatter {

    private const val KB = 1024L
    private const val MB = 1024L * 1024L
    private const val GB = 1024L * 1024L * 1024L
    private const val TB = 1024L * 1024L * 1024L * 1024L

    private val formatter = DecimalFormat("#.##")

    fun formatSize(bytes: Long, locale: Locale = Locale.getDefault()): String {
        // Negative counts come out as "0 B" rather than a negative size.
        if (bytes < 0) return "0 B"
        // A new format per call takes the decimal separator from the given locale, so a Russian
        // locale gives "1,5".
        val fmt = DecimalFormat("#.##", DecimalFormatSymbols(locale))
        return when {
            bytes < KB -> "$bytes B"
            // 1536 bytes gives 1536 / 1024 = 1.5, shown as "1.5 KB".
            bytes < MB -> "${fmt.format(bytes / KB.toDouble())} KB"
            bytes < GB -> "${fmt.format(bytes / MB.toDouble())} MB"
            bytes < TB -> "${fmt.format(bytes / GB.toDouble())} GB"
            else       -> "${fmt.format(bytes / TB.toDouble())} TB"
        }
    }

    /**
     * Форматирует скорость в байтах/сек.
     */
    fun formatSpeed(bytesPerSec: Long, locale: Locale = Locale.getDefault()): String =
        "${formatSize(bytesPerSec, locale)}/s"

    /**
     * Компактный формат размера без пробелов:
     * "500B", "1.23MB", "2.34GB"
     */
    fun formatCompact(bytes: Long): String {
        // formatSize runs with the default locale here, so the separator may be a comma.
        val full = formatSize(bytes)
        return full.replace(" ", "")
    }
}
