/*
 * Downloads video media for a URL into the app's cache directory and serves cached copies, naming
 * each file by the SHA-256 of its URL. resolve first checks the cache, then serializes work per
 * URL under a mutex and caps concurrent downloads with a semaphore. It streams into a ".part" file
 * under a size limit, moves it into place, then prunes the directory. Both lookups and downloads
 * refresh a file's modification time, so prune's oldest-first deletion removes the least recently
 * used files.
 */
package com.mitato.android.ui.components

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal object CommentGifFileCache {
    private const val DIRECTORY = "comment_gif_media"
    /**
     * The whole directory is capped at 192 MiB and a single download at 24 MiB.
     */
    private const val MAX_CACHE_BYTES = 192L * 1024L * 1024L
    private const val MAX_SINGLE_FILE_BYTES = 24L * 1024L * 1024L

    /**
     * One mutex per URL string, so concurrent resolves of the same URL wait for the first download
     * instead of fetching it twice.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * At most two downloads run at once across all URLs; a waiting caller suspends while still
     * holding its URL's mutex.
     */
    private val downloadSlots = Semaphore(2)

    /**
     * Returns the file only when it exists and is non-empty; touching its modification time marks
     * it as recently used for prune, and a failed touch is ignored.
     */
    fun cachedFile(context: Context, url: String): File? {
        val file = targetFile(context.applicationContext, url)
        if (file.isFile && file.length() > 0L) {
            runCatching { file.setLastModified(System.currentTimeMillis()) }
            return file
        }
        return null
    }

    // Download failures other than cancellation yield null.
    suspend fun resolve(context: Context, url: String): File? = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        cachedFile(appContext, url)?.let { return@withContext it }
        locks.getOrPut(url) { Mutex() }.withLock {
            // Checked again under the lock because another coroutine may have finished this URL
            // while this one waited.
            cachedFile(appContext, url)?.let { return@withContext it }
            val target = targetFile(appContext, url)
            val partial = File(target.parentFile, "${target.name}.part")
            // Clears a partial file left by an earlier interrupted download so the new data does
            // not start from stale bytes.
            runCatching { partial.delete() }

            try {
                downloadSlots.withPermit {
                    target.parentFile?.mkdirs()
                    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = true
                        connectTimeout = 15_000
                        readTimeout = 30_000
                        useCaches = true
                        setRequestProperty("User-Agent", "MitaTo-Android")
                        setRequestProperty("Accept", "video/mp4,video/*;q=0.9,*/*;q=0.5")
                    }

                    try {
                        val responseCode = connection.responseCode
                        check(responseCode in 200..299) { "HTTP $responseCode" }
                        // Rejects early only when the server declares a length; a missing or
                        // unparseable header skips this check, and the loop below still enforces
                        // the cap.
                        connection.getHeaderField("Content-Length")?.toLongOrNull()?.let { length ->
                            check(length <= MAX_SINGLE_FILE_BYTES) { "Reaction media is too large" }
                        }

                        connection.inputStream.buffered().use { input ->
                            partial.outputStream().buffered().use { output ->
                                val buffer = ByteArray(32 * 1024)
                                var total = 0L
                                while (true) {
                                    // Checked once per 32 KiB chunk, so a cancelled download stops
                                    // between reads and reaches the cancellation handler, which
                                    // deletes the partial file.
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // Checked before writing, so the partial file never exceeds
                                    // the cap: with a 24 MiB limit of 25165824 bytes, a chunk
                                    // bringing the total to 25165825 throws, and resolve returns
                                    // null.
                                    check(total <= MAX_SINGLE_FILE_BYTES) { "Reaction media is too large" }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }

                        check(partial.length() > 0L) { "Empty reaction media" }
                        currentCoroutineContext().ensureActive()
                        // If the rename fails, the data is copied over the target and the partial
                        // file is removed.
                        if (!partial.renameTo(target)) {
                            partial.copyTo(target, overwrite = true)
                            partial.delete()
                        }
                        runCatching { target.setLastModified(System.currentTimeMillis()) }
                        // The file just written has the newest modification time, so prune deletes
                        // it last.
                        prune(appContext)
                        target
                    } finally {
                        connection.disconnect()
                    }
                }
            } catch (cancellation: CancellationException) {
                runCatching { partial.delete() }
                throw cancellation
            } catch (throwable: Throwable) {
                runCatching { partial.delete() }
                null
            }
        }
    }

    private fun targetFile(context: Context, url: String): File {
        val directory = File(context.cacheDir, DIRECTORY)
        return File(directory, "${sha256(url)}.mp4")
    }

    /**
     * Skips ".part" files in both the total and the deletions, and deletes oldest first until the
     * total fits. A failed delete leaves the total unchanged; for example, 200 MiB with a 10 MiB
     * oldest file drops to 190 MiB and stops.
     */
    private fun prune(context: Context) {
        val files = File(context.cacheDir, DIRECTORY)
            .listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".part") }
            .orEmpty()
        var totalBytes = files.sumOf { it.length() }
        if (totalBytes <= MAX_CACHE_BYTES) return

        files.sortedBy { it.lastModified() }.forEach { file ->
            if (totalBytes <= MAX_CACHE_BYTES) return
            val length = file.length()
            if (runCatching { file.delete() }.getOrDefault(false)) totalBytes -= length
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xff maps signed bytes to 0..255, so -1 formats as "ff" and every name is
        // 64 hex characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
