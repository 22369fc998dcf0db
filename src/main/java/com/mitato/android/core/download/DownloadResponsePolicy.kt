/*
 * Checks a server's response against the byte offset that was requested and derives the full file
 * length from it, then checks the finished byte count against that length. Both checks throw
 * IOException rather than return a status.
 */
package com.mitato.android.core.download

import java.io.IOException

/**
 * Validates HTTP responses of (possibly resumed) downloads and the final downloaded size.
 */
internal object DownloadResponsePolicy {
    @Throws(IOException::class)
    fun expectedTotal(
        code: Int,
        contentRange: String?,
        responseLength: Long,
        startOffset: Long
    ): Long {
        // Any non-206 response is treated as the whole body, and an unknown length (negative)
        // becomes 0.
        if (code != 206) return responseLength.coerceAtLeast(0L)

        // The header must match exactly; a "*" total passes the regex but fails toLongOrNull,
        // giving the unknown-length error.
        val match = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")
            .matchEntire(contentRange.orEmpty().trim())
            ?: throw IOException("Invalid Content-Range")
        val start = match.groupValues[1].toLongOrNull() ?: throw IOException("Invalid range start")
        val end = match.groupValues[2].toLongOrNull() ?: throw IOException("Invalid range end")
        val total = match.groupValues[3].toLongOrNull() ?: throw IOException("Unknown resumed length")
        // Example: startOffset 1000, header "bytes 1000-4999/5000", responseLength 4000;
        // 4999-1000+1 = 4000 matches, 5000 > 4999, so the result is 5000. A negative
        // responseLength skips the length check.
        val responseMatchesRange =
            start == startOffset && end >= start && (responseLength < 0L || end - start + 1L == responseLength)
        if (!responseMatchesRange || total <= end) {
            throw IOException("Mismatched download range")
        }
        return total
    }

    @Throws(IOException::class)
    fun requireComplete(downloaded: Long, expected: Long) {
        // && binds tighter than ||, so zero bytes always fails, and an expected length of 0
        // (unknown) accepts any positive count.
        if (downloaded <= 0L || expected > 0L && downloaded != expected) {
            throw IOException("Incomplete download")
        }
    }
}
