/*
 * Turns millisecond spans into short Russian labels or a clock string. formatDuration and
 * daysUntil take a span or a deadline, while formatElapsedClock measures from a start time to now.
 */
package llc.itdev.incy.util

object DurationFormat {

    fun formatDuration(ms: Long): String {
        if (ms < 0) return "0 сек"

        val seconds = ms / 1000 % 60
        val minutes = ms / (1000 * 60) % 60
        val hours = ms / (1000 * 60 * 60)
        val days = hours / 24

        val sb = StringBuilder()
        if (days > 0) sb.append("$days д ")
        if (hours % 24 > 0) sb.append("${hours % 24} ч ")
        if (minutes > 0) sb.append("$minutes мин ")
        // Seconds appear only when the span is under an hour. For example, 3,725,000 ms gives "1 ч
        // 2 мин", while 125,000 ms gives "2 мин 5 сек".
        if (seconds > 0 && hours == 0L) sb.append("$seconds сек")

        val result = sb.toString().trim()
        return result.ifEmpty { "0 сек" }
    }

    fun formatElapsedClock(startTime: Long): String {
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed < 0) return "00:00"
        val totalSeconds = elapsed / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /** Полные сутки до [endExclusiveMs]; если срок уже прошёл — 0. */
    fun daysUntil(endExclusiveMs: Long): Int {
        val remaining = endExclusiveMs - System.currentTimeMillis()
        if (remaining <= 0) return 0
        // Integer division drops the partial day, so 1.5 days remaining gives 1.
        return (remaining / 86_400_000L).toInt()
    }
}
