/*
 * Fetches text and downloads files over a shared OkHttp client. Both paths go through
 * buildRequest, requireBody and copyLimited, so the HTTP status, the declared length and the
 * streamed byte count are all checked against maxBytes. downloadFile streams into a hidden
 * ".name.*.part" temp file in the target directory, hashing while writing, then checks length and
 * the optional SHA-256 before atomically moving it onto the target. Part files older than an hour
 * are cleared before each download.
 */
package llc.itdev.incy.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * HTTP helpers for fetching text and downloading files with size limits
 * and SHA-256 verification. Uses OkHttp.
 */
object HttpDownloader {

    /**
     * Default client for both entry points; callers can pass their own.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Read chunk size of 64 KiB used by copyLimited.
     */
    private const val buffer = 65536

    private fun buildRequest(url: String, userAgent: String?): Request {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")

        if (userAgent != null) requestBuilder.header("User-Agent", userAgent)
        return requestBuilder.build()
    }

    /** Validates the response and returns its body, enforcing the size limit. */
    private fun requireBody(response: Response, maxBytes: Long): ResponseBody {
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("Empty response body")
        // contentLength is -1 when the server gives none, so only declared sizes are rejected
        // here; copyLimited enforces the limit on the actual stream.
        if (body.contentLength() > maxBytes) throw sizeLimitExceeded(maxBytes)
        return body
    }

    /**
     * Integer division, so a 512 MiB limit reads "512" and anything under 1 MiB reads "0".
     */
    private fun sizeLimitExceeded(maxBytes: Long) =
        IOException("Download exceeds the ${maxBytes / (1024 * 1024)} MiB limit")

    fun fetchText(
        url: String,
        maxBytes: Long = 64L * 1024 * 1024,
        userAgent: String? = null,
        client: OkHttpClient = httpClient,
    ): String = client.newCall(buildRequest(url, userAgent)).execute().use { response ->
        val body = requireBody(response, maxBytes)
        // The body is decoded as UTF-8 whatever charset the response declares.
        ByteArrayOutputStream().apply { copyLimited(body.byteStream(), this, maxBytes, null) }
            .toString(Charsets.UTF_8)
    }

    fun downloadFile(
        url: String,
        targetFile: File,
        sha256: String? = null,
        maxBytes: Long = 512L * 1024 * 1024,
        client: OkHttpClient = httpClient,
    ): String {
        val absolute = targetFile.absoluteFile
        val targetDir = absolute.parentFile.also(File::mkdirs)
        deleteStaleParts(targetDir, absolute.name)

        // The temp name gets a random middle, e.g. ".app.jar.123.part", matching the prefix and
        // suffix deleteStaleParts looks for.
        val partFile = File.createTempFile(".${absolute.name}.", ".part", targetDir)
        try {
            val actualHash = client.newCall(buildRequest(url, null)).execute().use { response ->
                val body = requireBody(response, maxBytes)
                val digest = MessageDigest.getInstance("SHA-256")
                val bytesRead = partFile.outputStream().use { output ->
                    copyLimited(body.byteStream(), output, maxBytes, digest).also { output.fd.sync() }
                }
                val expectedLength = body.contentLength()
                if (bytesRead == 0L) throw IOException("Empty file: ${absolute.name}")
                // A declared length must match exactly, catching a connection cut short; an
                // unknown length (-1) skips this check.
                if (expectedLength >= 0 && bytesRead != expectedLength) {
                    throw IOException("Incomplete download of ${absolute.name}: $bytesRead of $expectedLength bytes")
                }
                digest.digest().joinToString("") { "%02x".format(it) }
            }
            // Compared case-insensitively; with a null sha256 nothing is verified but the computed
            // hash is still returned.
            if (sha256 != null && !sha256.equals(actualHash, ignoreCase = true)) {
                throw IOException("SHA-256 mismatch: ${absolute.name}")
            }
            // The temp file sits in the target's directory, so the atomic move is a rename that
            // replaces any existing file.
            Files.move(
                partFile.toPath(),
                absolute.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            return actualHash
        } finally {
            // After a successful move this finds nothing to delete; on any failure it removes the
            // partial file.
            partFile.delete()
        }
    }

    /** Removes stale temporary files orphaned by interrupted downloads. */
    internal fun deleteStaleParts(targetDir: File, fileName: String, ttlMs: Long = 3_600_000) {
        // 3,600,000 ms is one hour; newer part files are kept since another download may still be
        // writing them.
        val cutoff = System.currentTimeMillis() - ttlMs
        targetDir.listFiles { f ->
            f.name.startsWith(".$fileName.") && f.name.endsWith(".part") && f.lastModified() < cutoff
        }?.forEach(File::delete)
    }

    /** Streams [input] to [output], aborting once the byte budget is exceeded. */
    private fun copyLimited(
        input: InputStream,
        output: OutputStream,
        maxBytes: Long,
        digest: MessageDigest?,
    ): Long = input.use {
        val buf = ByteArray(buffer)
        var total = 0L
        var n: Int
        // read returns -1 at end of stream; a zero-byte read just loops again.
        while (it.read(buf).also { n = it } >= 0) {
            total += n
            // Checked before writing, so the chunk that crosses the limit never reaches output or
            // the digest.
            if (total > maxBytes) throw sizeLimitExceeded(maxBytes)
            digest?.update(buf, 0, n)
            output.write(buf, 0, n)
        }
        total
    }
}
