package llc.itdev.incy.service

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Incrementally reads new UTF-8 lines from a file polled by size. A
 * [RandomAccessFile] handle is opened per poll and closed again, so the
 * polled file is not held open between polls.
 *
 * Truncation is detected when the file shrinks below [offset] (poll order is
 * rotation-blind: if a new file grows past the old offset before the next
 * poll, that rotation is missed). Each poll reads at most [maxBytesPerPoll];
 * [offset] tracks the file offset one past the last byte consumed, and an
 * unterminated line is carried over to the next poll. Bytes are assembled
 * into a byte buffer before UTF-8 decoding so a multi-byte character split
 * across two reads is not corrupted. A single line longer than [maxLineBytes]
 * is truncated at the cap (and flagged), so one newline-less burst cannot
 * bloat the buffer indefinitely.
 */
class TailReader(
    private val file: File,
    private var offset: Long = 0,
    private val maxBytesPerPoll: Int = 64 * 1024,
    private val maxLineBytes: Int = 8 * 1024,
) {
    private val lineBuf = ByteArrayOutputStream()
    private var truncated = false

    /**
     * Reads up to [maxBytesPerPoll] bytes of newly appended content and returns
     * the complete (newline-terminated) lines among them. A trailing partial
     * line stays buffered for the next poll. Returns empty when there is
     * nothing new or the file is gone. Blank lines are dropped.
     */
    fun readNewLines(): List<String> {
        if (!file.exists()) {
            reset()
            return emptyList()
        }
        RandomAccessFile(file, "r").use { raf ->
            val len = raf.length()
            // Shrinking below the saved offset counts as truncation, so reading restarts at zero
            // with the partial line discarded.
            if (len < offset) {
                // Truncated/rotated: start over from the beginning.
                reset()
            }
            raf.seek(offset)
            val available = len - offset
            // Bounded by the poll cap, e.g. 200 KiB pending with a 64 KiB cap is read over four
            // polls.
            val toRead = minOf(maxBytesPerPoll.toLong(), available).toInt()
            val chunk = ByteArray(toRead)
            val read = raf.read(chunk)
            val lines = mutableListOf<String>()
            // read can be -1 at end of file, so the loop bound is clamped to zero.
            for (i in 0 until maxOf(0, read)) {
                val b = chunk[i]
                if (b == '\n'.code.toByte()) {
                    val line = lineBuf.toString(Charsets.UTF_8)
                        .trimEnd('\r') + if (truncated) " [line truncated]" else ""
                    if (line.isNotBlank()) lines.add(line)
                    lineBuf.reset()
                    truncated = false
                } else if (lineBuf.size() < maxLineBytes) {
                    lineBuf.write(b.toInt())
                } else {
                    // Drop bytes past the cap until the newline so one
                    // newline-less burst cannot bloat the buffer.
                    truncated = true
                }
            }
            // The file pointer is stored rather than offset plus toRead, so a short read resumes
            // exactly where it stopped.
            offset = raf.filePointer
            return lines
        }
    }

    /** Rewinds to the start of the file and drops the partially-assembled line. */
    fun reset() {
        offset = 0
        lineBuf.reset()
        truncated = false
    }

    companion object {
        /** The file the core logs to: the config's log.error path, or null when it logs nowhere. */
        fun resolveXrayLogFile(configJson: String): File? =
            runCatching { org.json.JSONObject(configJson).optJSONObject("log")?.optString("error").orEmpty() }
                .getOrDefault("")
                .takeIf { it.isNotBlank() && it != "none" }
                ?.let(::File)
    }
}
