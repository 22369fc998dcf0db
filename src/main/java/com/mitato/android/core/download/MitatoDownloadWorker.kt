/*
 * Runs one stored download as a WorkManager coroutine job: it looks up the record named in the
 * input data, streams its source URL into a staging file with HTTP Range resume, checks that the
 * bytes look like a video, then publishes the file and marks the record completed. Progress goes
 * to the shared DownloadStore, the foreground notification and WorkManager progress data. Bytes
 * already in the staging file become the resume offset on the next attempt. Cancellation marks the
 * record paused and rethrows, IOExceptions are retried a limited number of times with the record
 * set to queued, and any other error marks it failed.
 */
package com.mitato.android.core.download

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.mitato.android.core.network.BrowserPage
import com.mitato.android.core.network.userMessage
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Expects KEY_RECORD_ID in its input data and returns KEY_TOTAL_BYTES on success or KEY_ERROR on
 * failure; the KEY_DOWNLOADED_BYTES, KEY_TOTAL_BYTES and KEY_SPEED_BYTES keys are also used for
 * progress data while running.
 */
class MitatoDownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    private val store = DownloadStore.get(applicationContext)
    private val storage = DownloadStorage(applicationContext)

    override suspend fun doWork(): Result {
        // A blank id or an id with no stored record fails at once, without touching any record or
        // posting a notification.
        val id = inputData.getString(KEY_RECORD_ID).orEmpty()
        if (id.isBlank()) return Result.failure()
        var record = store.get(id) ?: return Result.failure()

        // A paused record is left untouched, and returning success means WorkManager will not
        // retry this run.
        if (record.status == DownloadStatus.PAUSED) return Result.success()
        if (BrowserPage.isGapFilm(record.sourceUrl)) {
            return fail(record, "لینک گپ\u200cفیلم را از باکس دانلود در مرورگر باز کنید")
        }
        if (!record.sourceUrl.isHttpUrl()) return fail(record, "لینک دانلود معتبر نیست")

        // The staging file is keyed by record id and extension, so its current length is where a
        // new attempt resumes.
        val staging = storage.stagingFile(record.id, record.extension)
        try {
            storage.prepareDestination(record.destinationTreeUri)
            // Seeding downloadedBytes from the staging file lets the UI show resumed progress
            // before the first network read.
            val alreadyDownloaded = staging.takeIf { it.isFile }?.length() ?: 0L
            store.update(record.id) {
                it.copy(
                    downloadedBytes = alreadyDownloaded,
                    status = DownloadStatus.DOWNLOADING,
                    errorMessage = "",
                    updatedAtEpochMs = System.currentTimeMillis()
                )
            }
            // The record is read again so the notification shows the DOWNLOADING state just
            // written, not the stale copy.
            record = store.get(record.id) ?: record
            setForeground(DownloadNotifications.foreground(applicationContext, record))

            // Returns the final byte count, and may return without reading anything when the
            // server says the local file is already complete.
            val total = downloadResumable(record, staging)
            validateDownloadedVideo(staging, record.extension, total)
            // PREPARING covers the publish step, and totalBytes keeps the larger of the stored and
            // the actual size.
            store.update(record.id) {
                it.copy(
                    downloadedBytes = total,
                    totalBytes = maxOf(it.totalBytes, total),
                    bytesPerSecond = 0L,
                    etaSeconds = 0L,
                    status = DownloadStatus.PREPARING,
                    updatedAtEpochMs = System.currentTimeMillis()
                )
            }
            setForeground(DownloadNotifications.foreground(applicationContext, store.get(record.id) ?: record))
            // publish supplies the file path, content URI and destination label that are saved
            // into the completed record below.
            val output = storage.publish(staging, record.fileName, record.mime, record.destinationTreeUri)
            val completed = System.currentTimeMillis()
            store.update(record.id) {
                it.copy(
                    filePath = output.filePath,
                    contentUri = output.contentUri,
                    destinationLabel = output.destination,
                    downloadedBytes = maxOf(total, it.totalBytes),
                    totalBytes = maxOf(total, it.totalBytes),
                    bytesPerSecond = 0L,
                    etaSeconds = 0L,
                    status = DownloadStatus.COMPLETED,
                    errorMessage = "",
                    updatedAtEpochMs = completed,
                    completedAtEpochMs = completed
                )
            }
            val finished = store.get(record.id) ?: record.copy(status = DownloadStatus.COMPLETED)
            DownloadNotifications.completed(applicationContext, finished)
            DownloadActivityReporter.enqueue(applicationContext, finished)
            return Result.success(Data.Builder().putLong(KEY_TOTAL_BYTES, total).build())
        } catch (error: CancellationException) {
            store.update(record.id) { current ->
                if (current.status == DownloadStatus.PAUSED) current.copy(bytesPerSecond = 0L, etaSeconds = 0L)
                else current.copy(
                    bytesPerSecond = 0L,
                    etaSeconds = 0L,
                    status = DownloadStatus.PAUSED,
                    updatedAtEpochMs = System.currentTimeMillis()
                )
            }
            throw error
        } catch (error: IOException) {
            // runAttemptCount is 0 on the first run, so with MAX_RETRIES = 2 the runs counted 0
            // and 1 return retry and the run counted 2 fails, which gives three attempts in all.
            // Validation failures are IOExceptions too, so they follow the same path.
            if (runAttemptCount < MAX_RETRIES) {
                store.update(record.id) {
                    it.copy(
                        bytesPerSecond = 0L,
                        etaSeconds = 0L,
                        status = DownloadStatus.QUEUED,
                        errorMessage = error.userMessage("دانلود متوقف شد"),
                        updatedAtEpochMs = System.currentTimeMillis()
                    )
                }
                return Result.retry()
            }
            return fail(record, error.userMessage("دانلود انجام نشد"))
        } catch (error: Throwable) {
            return fail(record, error.userMessage("دانلود انجام نشد"))
        }
    }

    /**
     * Runs on the IO dispatcher. It opens the connection with a Range request when a partial file
     * exists, handles a 416 reply, then streams into the file while it updates the store, the
     * notification and the progress data.
     */
    private suspend fun downloadResumable(record: DownloadRecord, target: File): Long = withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        var resumeFrom = target.takeIf { it.isFile }?.length() ?: 0L
        var opened = open(record.sourceUrl, resumeFrom)
        // Range rejected: the local file may already hold the whole download.
        if (opened.code == HTTP_RANGE_NOT_SATISFIABLE && resumeFrom > 0L) {
            val total = parseUnsatisfiedTotal(opened.connection.getHeaderField("Content-Range"))
            opened.connection.disconnect()
            if (total > 0L && resumeFrom == total) return@withContext resumeFrom
            target.delete()
            resumeFrom = 0L
            opened = open(record.sourceUrl, 0L)
        }
        val connection = opened.connection
        var downloaded = resumeFrom
        try {
            // A non-2xx status after redirects becomes an IOException, which sends doWork into its
            // retry path.
            if (opened.code !in 200..299) throw IOException("HTTP ${opened.code}")
            validateResponseType(connection.getHeaderField("Content-Type").orEmpty())
            // The worker appends only when the server answered a range request with 206. A 200
            // reply means the Range header was ignored and the full body follows; for example,
            // resuming at 4,000,000 and getting 200 resets the count to 0 and truncates the file.
            val append = opened.code == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0L
            if (!append) downloaded = 0L
            val contentRange = connection.getHeaderField("Content-Range")
            val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            // When expectedTotal is not positive, ensureSpace skips its check and the ETA stays 0.
            val expectedTotal = DownloadResponsePolicy.expectedTotal(opened.code, contentRange, contentLength, downloaded)
            ensureSpace(target, expectedTotal, downloaded)
            RandomAccessFile(target, "rw").use { file ->
                if (append) file.seek(downloaded) else file.setLength(0L)
                connection.inputStream.buffered(BUFFER_SIZE).use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var lastUiUpdate = 0L
                    var lastCheckpoint = 0L
                    var speedWindowAt = SystemClock.elapsedRealtime()
                    // The speed window starts at the resume offset, so bytes already on disk are
                    // not counted as speed.
                    var speedWindowBytes = downloaded
                    while (true) {
                        // Both coroutine cancellation and WorkManager's stop flag are checked
                        // before each read, and the stop flag is turned into a
                        // CancellationException so doWork marks the record paused.
                        coroutineContext.ensureActive()
                        if (isStopped) throw CancellationException("download stopped")
                        val read = input.read(buffer)
                        if (read < 0) break
                        file.write(buffer, 0, read)
                        downloaded += read
                        val now = SystemClock.elapsedRealtime()
                        // Updates happen at most once every 650 ms. Speed is the bytes received
                        // since the last update scaled to one second: 1,300,000 bytes over 650 ms
                        // gives 2,000,000 B/s, and 10,000,000 bytes still to go then gives an ETA
                        // of 5 s. Because lastUiUpdate starts at 0, the first chunk almost always
                        // triggers an update.
                        if (now - lastUiUpdate >= UI_UPDATE_MS) {
                            val elapsed = max(now - speedWindowAt, 1L)
                            val speed = max(max(downloaded - speedWindowBytes, 0L) * 1000L / elapsed, 0L)
                            val eta = if (expectedTotal > downloaded && speed > 0L) (expectedTotal - downloaded) / speed else 0L
                            val updatedAt = System.currentTimeMillis()
                            store.updateTransient(record.id) {
                                it.copy(
                                    status = DownloadStatus.DOWNLOADING,
                                    downloadedBytes = downloaded,
                                    totalBytes = expectedTotal.takeIf { total -> total > 0L } ?: it.totalBytes,
                                    bytesPerSecond = speed,
                                    etaSeconds = eta,
                                    errorMessage = "",
                                    updatedAtEpochMs = updatedAt,
                                )
                            }
                            val latest = store.get(record.id) ?: record
                            setForeground(DownloadNotifications.foreground(applicationContext, latest))
                            lastUiUpdate = now
                            speedWindowAt = now
                            speedWindowBytes = downloaded
                            setProgress(
                                Data.Builder()
                                    .putLong(KEY_DOWNLOADED_BYTES, downloaded)
                                    .putLong(KEY_TOTAL_BYTES, expectedTotal)
                                    .putLong(KEY_SPEED_BYTES, speed)
                                    .build()
                            )
                        }
                        // In-memory progress is written to storage at most every 5 s, which is
                        // less often than the UI updates.
                        if (now - lastCheckpoint >= PERSIST_MS) {
                            store.persist()
                            lastCheckpoint = now
                        }
                    }
                    DownloadResponsePolicy.requireComplete(downloaded, expectedTotal)
                    store.updateTransient(record.id) {
                        it.copy(downloadedBytes = downloaded, totalBytes = max(it.totalBytes, expectedTotal), updatedAtEpochMs = System.currentTimeMillis())
                    }
                    // The final count is persisted before returning, and the use blocks hand it
                    // out as the result of withContext.
                    store.persist()
                    downloaded
                }
            }
        } finally {
            // The finally block disconnects on success, on errors and on cancellation alike.
            connection.disconnect()
        }
    }

    /**
     * Follows redirects by hand so that every hop is checked for an http(s) scheme and gets the
     * same Range header. The loop makes up to 8 requests, the original plus 7 redirects; a
     * redirect on the last request, or one with no Location, throws.
     */
    private fun open(rawUrl: String, rangeStart: Long): OpenedConnection {
        var current = rawUrl
        repeat(MAX_REDIRECTS + 1) { redirect ->
            val connection = (URL(current).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 25_000
                readTimeout = 60_000
                // Asking for identity encoding keeps the received bytes equal to the file's bytes,
                // so Content-Length and Range offsets match the staging file.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "MitaTo-Android/1.0.24")
                setRequestProperty("Accept", "video/*, application/octet-stream;q=0.9, */*;q=0.8")
                if (rangeStart > 0L) setRequestProperty("Range", "bytes=$rangeStart-")
            }
            // Reading responseCode sends the request, so network failures surface here as
            // IOExceptions.
            val code = connection.responseCode
            if (code !in REDIRECT_CODES) return OpenedConnection(connection, code)
            val next = connection.getHeaderField("Location").orEmpty()
            connection.disconnect()
            if (next.isBlank() || redirect >= MAX_REDIRECTS) throw IOException("redirect failed")
            // A relative Location is resolved against the URL that returned it.
            current = URI(current).resolve(next).toString()
            if (!current.isHttpUrl()) throw IOException("unsupported redirect")
        }
        throw IOException("too many redirects")
    }

    private data class OpenedConnection(
        val connection: HttpURLConnection,
        val code: Int
    )

    /**
     * Only the media type before any ';' parameters is checked. For example,
     * "application/vnd.apple.mpegurl" is rejected as a playlist, while "video/mp4" passes.
     */
    private fun validateResponseType(contentType: String) {
        val mime = contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
        if (mime.startsWith("text/") || mime.contains("html") || mime.contains("json") ||
            mime.contains("mpegurl") || mime.contains("m3u8")
        ) {
            throw IOException("پاسخ سرور فایل ویدیویی مستقیم نبود")
        }
    }

    /**
     * The file must be at least 512 KiB, and so must any positive reported total. Its first 512
     * bytes must not start like HTML, an M3U playlist or JSON, and the extension must be mp4, mkv
     * or webm.
     */
    private fun validateDownloadedVideo(file: File, extension: String, reportedTotal: Long) {
        val size = file.takeIf { it.isFile }?.length() ?: 0L
        if (size < MIN_VALID_VIDEO_BYTES || (reportedTotal > 0L && reportedTotal < MIN_VALID_VIDEO_BYTES)) {
            throw IOException("فایل دریافتی ویدیویی کامل نبود")
        }
        val header = runCatching {
            file.inputStream().buffered().use { stream ->
                val buffer = ByteArray(512)
                val count = stream.read(buffer).coerceAtLeast(0)
                // ISO-8859-1 maps every byte to one character, so binary data always decodes. A
                // failed read yields an empty header, which passes this check.
                String(buffer, 0, count, Charsets.ISO_8859_1).trimStart().lowercase(Locale.ROOT)
            }
        }.getOrDefault("")
        if (header.startsWith("<!doctype") || header.startsWith("<html") ||
            header.startsWith("#extm3u") || header.startsWith("{")
        ) {
            throw IOException("پاسخ سرور به\u200cجای ویدیو، متن یا پلی\u200cلیست بود")
        }
        if (extension !in setOf("mp4", "mkv", "webm")) throw IOException("فرمت فایل دانلود قابل پشتیبانی نیست")
    }

    /**
     * Requires the remaining bytes plus a 64 MiB margin; for example, a 100 MiB total with 40 MiB
     * present needs 124 MiB free on the staging directory's volume.
     */
    private fun ensureSpace(target: File, total: Long, existing: Long) {
        if (total <= 0L) return
        val remaining = (total - existing).coerceAtLeast(0L)
        val base = target.parentFile?.absolutePath ?: applicationContext.filesDir.absolutePath
        val free = StatFs(base).availableBytes
        if (free < remaining + MIN_FREE_BYTES) throw IOException("فضای ذخیره\u200cسازی کافی نیست")
    }

    private fun parseUnsatisfiedTotal(contentRange: String?): Long =
        contentRange?.substringAfterLast('/', "")?.trim()
            ?.takeIf { it != "*" }
            ?.toLongOrNull()
            ?: 0L

    /**
     * Marks the record FAILED with the message, posts the failure notification and returns the
     * message under KEY_ERROR.
     */
    private suspend fun fail(record: DownloadRecord, message: String): Result {
        store.update(record.id) {
            it.copy(
                bytesPerSecond = 0L,
                etaSeconds = 0L,
                status = DownloadStatus.FAILED,
                errorMessage = message,
                updatedAtEpochMs = System.currentTimeMillis()
            )
        }
        DownloadNotifications.failed(applicationContext, store.get(record.id) ?: record.copy(errorMessage = message))
        return Result.failure(Data.Builder().putString(KEY_ERROR, message).build())
    }

    /**
     * The prefix check is case-sensitive and allows only the http and https schemes.
     */
    private fun String.isHttpUrl(): Boolean =
        startsWith("https://") || startsWith("http://")

    companion object {
        const val KEY_RECORD_ID = "record_id"
        const val KEY_TOTAL_BYTES = "total_bytes"
        const val KEY_DOWNLOADED_BYTES = "downloaded_bytes"
        const val KEY_SPEED_BYTES = "speed_bytes"
        const val KEY_ERROR = "error"
        private const val BUFFER_SIZE = 128 * 1024
        private const val MAX_REDIRECTS = 7
        // Compared with runAttemptCount, so it counts retries after the first attempt.
        private const val MAX_RETRIES = 2
        private const val MIN_FREE_BYTES = 64L * 1024L * 1024L
        private const val UI_UPDATE_MS = 650L
        private const val PERSIST_MS = 5_000L
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private const val MIN_VALID_VIDEO_BYTES = 512L * 1024L
    }
}
