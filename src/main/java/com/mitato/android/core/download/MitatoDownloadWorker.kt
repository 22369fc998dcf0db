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
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class MitatoDownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    private val store = DownloadStore.get(applicationContext)
    private val storage = DownloadStorage(applicationContext)

    override suspend fun doWork(): Result {
        val id = inputData.getString(KEY_RECORD_ID).orEmpty()
        if (id.isBlank()) return Result.failure()
        var record = store.get(id) ?: return Result.failure()

        // A record paused before this run starts is left as is and reported as success, so nothing
        // is retried.
        if (record.status == DownloadStatus.PAUSED) return Result.success()
        if (BrowserPage.isGapFilm(record.sourceUrl)) {
            return fail(record, "لینک گپ\u200cفیلم را از باکس دانلود در مرورگر باز کنید")
        }
        if (!record.sourceUrl.isHttpUrl()) return fail(record, "لینک دانلود معتبر نیست")

        val staging = storage.stagingFile(record.id, record.extension)
        try {
            storage.prepareDestination(record.destinationTreeUri)
            // A staging file left by an earlier run becomes the resume offset sent as Range.
            val alreadyDownloaded = staging.takeIf { it.isFile }?.length() ?: 0L
            store.update(record.id) {
                it.copy(
                    downloadedBytes = alreadyDownloaded,
                    status = DownloadStatus.DOWNLOADING,
                    errorMessage = "",
                    updatedAt = System.currentTimeMillis()
                )
            }
            // Re-read so the foreground notification shows the values just stored.
            record = store.get(record.id) ?: record
            setForeground(DownloadNotifications.foreground(applicationContext, record))

            val total = downloadResumable(record, staging)
            validateDownloadedVideo(staging, record.extension, total)
            store.update(record.id) {
                it.copy(
                    downloadedBytes = total,
                    totalBytes = maxOf(it.totalBytes, total),
                    speedBytes = 0L,
                    etaSeconds = 0L,
                    status = DownloadStatus.PREPARING,
                    updatedAt = System.currentTimeMillis()
                )
            }
            setForeground(DownloadNotifications.foreground(applicationContext, store.get(record.id) ?: record))
            // Publishing happens only after validation, so a rejected body never reaches the
            // destination.
            val output = storage.publish(staging, record.fileName, record.mime, record.destinationTreeUri)
            val completed = System.currentTimeMillis()
            store.update(record.id) {
                it.copy(
                    filePath = output.filePath,
                    contentUri = output.contentUri,
                    destination = output.destination,
                    downloadedBytes = maxOf(total, it.totalBytes),
                    totalBytes = maxOf(total, it.totalBytes),
                    speedBytes = 0L,
                    etaSeconds = 0L,
                    status = DownloadStatus.COMPLETED,
                    errorMessage = "",
                    updatedAt = completed,
                    completedAt = completed
                )
            }
            val finished = store.get(record.id) ?: record.copy(status = DownloadStatus.COMPLETED)
            DownloadNotifications.completed(applicationContext, finished)
            DownloadActivityReporter.enqueue(applicationContext, finished)
            return Result.success(Data.Builder().putLong(KEY_TOTAL_BYTES, total).build())
        } catch (error: CancellationException) {
            // A record already marked PAUSED keeps its timestamp; only live speed and ETA are
            // cleared.
            store.update(record.id) { current ->
                if (current.status == DownloadStatus.PAUSED) current.copy(speedBytes = 0L, etaSeconds = 0L)
                else current.copy(
                    speedBytes = 0L,
                    etaSeconds = 0L,
                    status = DownloadStatus.PAUSED,
                    updatedAt = System.currentTimeMillis()
                )
            }
            // Rethrown so WorkManager still sees the cancellation.
            throw error
        } catch (error: IOException) {
            // runAttemptCount starts at 0, so an IOException is retried after the first and second
            // attempts and fails on the third.
            if (runAttemptCount < MAX_RETRIES) {
                store.update(record.id) {
                    it.copy(
                        speedBytes = 0L,
                        etaSeconds = 0L,
                        status = DownloadStatus.QUEUED,
                        errorMessage = error.userMessage("دانلود متوقف شد"),
                        updatedAt = System.currentTimeMillis()
                    )
                }
                return Result.retry()
            }
            return fail(record, error.userMessage("دانلود انجام نشد"))
        } catch (error: Throwable) {
            return fail(record, error.userMessage("دانلود انجام نشد"))
        }
    }

    private suspend fun downloadResumable(record: DownloadRecord, target: File): Long =
        withContext(Dispatchers.IO) {
            // Each pass re-reads the staging file's length so a pass after a 416 reset starts from
            // zero. If every pass hits the reset, all eight passes are used and the loop ends with
            // an IOException.
            repeat(MAX_REDIRECTS + 1) {
                val existing = target.takeIf { it.isFile }?.length() ?: 0L
                val opened = open(record.sourceUrl, existing)
                val connection = opened.connection
                try {
                    when (opened.code) {
                        HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> Unit
                        // The partial file no longer fits the remote one; start over from scratch.
                        HTTP_RANGE_NOT_SATISFIABLE -> error("__range_reset__")
                        else -> throw IOException("HTTP ${opened.code}")
                    }
                    validateResponseType(connection.contentType.orEmpty())
                    // A 200 means the server ignored Range and is sending the whole file, so the
                    // old bytes are discarded and writing starts at zero.
                    val append = opened.code == HttpURLConnection.HTTP_PARTIAL && existing > 0L
                    var written = if (append) existing else 0L
                    if (opened.code == HttpURLConnection.HTTP_OK) target.delete()
                    val total = when {
                        opened.code == HttpURLConnection.HTTP_PARTIAL -> {
                            // Content-Range "bytes 100-999/1000" gives 1000. A "*" or missing
                            // total falls back to the stored total if it exceeds what is on disk,
                            // else to existing plus Content-Length (4 MiB on disk + 6 MiB body =
                            // 10 MiB).
                            parseUnsatisfiedTotal(connection.getHeaderField("Content-Range"))
                                .takeIf { it > 0L }
                                ?: record.totalBytes.takeIf { it > written }
                                ?: (written + connection.contentLengthLong.coerceAtLeast(0L))
                        }
                        // For a 200, total 0 means unknown, which skips the space check.
                        connection.contentLengthLong > 0L -> connection.contentLengthLong
                        record.totalBytes > written -> record.totalBytes
                        else -> 0L
                    }
                    ensureSpace(target, total, written)
                    connection.inputStream.use { input ->
                        FileOutputStream(target, append).channel.use { output ->
                            output.position(written)
                            val buffer = ByteArray(BUFFER_SIZE)
                            var lastUi = 0L
                            var lastPersist = 0L
                            var lastWritten = written
                            while (true) {
                                // Pausing cancels the worker. This check stops the loop between
                                // chunks, and doWork turns the CancellationException into PAUSED.
                                coroutineContext.ensureActive()
                                val count = input.read(buffer)
                                // read returns -1 at end of stream; a zero count is also treated
                                // as the end.
                                if (count <= 0) break
                                output.write(ByteBuffer.wrap(buffer, 0, count))
                                written += count.toLong()
                                val now = SystemClock.elapsedRealtime()
                                if (now - lastUi >= UI_UPDATE_MS) {
                                    // Bytes per second since the last UI tick: 1,300,000 bytes
                                    // over 650 ms gives 2,000,000. The divisor is at least 1 ms,
                                    // so a zero interval cannot divide by zero.
                                    val speed = ((written - lastWritten) * 1000L / (now - lastUi).coerceAtLeast(1L))
                                        .coerceAtLeast(0L)
                                    lastUi = now
                                    lastWritten = written
                                    store.update(record.id) {
                                        it.copy(
                                            downloadedBytes = written,
                                            totalBytes = maxOf(total, it.totalBytes),
                                            status = DownloadStatus.DOWNLOADING,
                                            updatedAt = System.currentTimeMillis()
                                        )
                                    }
                                    DownloadNotifications.progress(
                                        applicationContext,
                                        (store.get(record.id) ?: record).copy(
                                            downloadedBytes = written,
                                            totalBytes = maxOf(total, record.totalBytes)
                                        ),
                                        speed
                                    )
                                }
                                // Saves progress every 5 s, separately from the 650 ms UI ticks.
                                if (now - lastPersist >= PERSIST_MS) {
                                    lastPersist = now
                                    store.update(record.id) {
                                        it.copy(
                                            downloadedBytes = written,
                                            totalBytes = maxOf(total, it.totalBytes),
                                            updatedAt = System.currentTimeMillis()
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // When appending, this count includes the bytes already on disk, so it is the
                    // full file size.
                    return@withContext written
                } catch (error: Throwable) {
                    // Only the range-reset sentinel raised by error() is absorbed here. It deletes
                    // the partial file and tries again; every other failure goes up to doWork.
                    if (error.message != "__range_reset__") throw error
                    target.delete()
                    return@repeat
                } finally {
                    connection.disconnect()
                }
            }
            throw IOException("too many redirects")
        }

    private fun open(rawUrl: String, rangeStart: Long): OpenedConnection {
        var current = rawUrl
        repeat(MAX_REDIRECTS + 1) { redirect ->
            val connection = (URL(current).openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand. Each hop then gets the same headers and Range,
                // and each target must still be http or https.
                instanceFollowRedirects = false
                connectTimeout = 25_000
                readTimeout = 60_000
                // Identity encoding keeps Content-Length and byte ranges equal to the bytes
                // written to disk.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "MitaTo-Android/1.0.24")
                setRequestProperty("Accept", "video/*, application/octet-stream;q=0.9, */*;q=0.8")
                if (rangeStart > 0L) setRequestProperty("Range", "bytes=$rangeStart-")
            }
            val code = connection.responseCode
            if (code !in REDIRECT_CODES) return OpenedConnection(connection, code)
            val next = connection.getHeaderField("Location").orEmpty()
            connection.disconnect()
            // At most seven redirects are followed. A redirect on the eighth response, or one with
            // no Location, fails.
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

    private fun validateResponseType(contentType: String) {
        /**
         * "Video/MP4; codecs=avc1" becomes "video/mp4". Text, HTML, JSON and HLS playlists are
         * rejected before any bytes are written.
         */
        val mime = contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
        if (mime.startsWith("text/") || mime.contains("html") || mime.contains("json") ||
            mime.contains("mpegurl") || mime.contains("m3u8")
        ) {
            throw IOException("پاسخ سرور فایل ویدیویی مستقیم نبود")
        }
    }

    private fun validateDownloadedVideo(file: File, extension: String, reportedTotal: Long) {
        val size = file.takeIf { it.isFile }?.length() ?: 0L
        // Files under 512 KiB are rejected, as are files whose server-reported total is under 512
        // KiB.
        if (size < MIN_VALID_VIDEO_BYTES || (reportedTotal > 0L && reportedTotal < MIN_VALID_VIDEO_BYTES)) {
            throw IOException("فایل دریافتی ویدیویی کامل نبود")
        }
        // The first 512 bytes are decoded as ISO-8859-1 so each byte maps to one char. If the read
        // fails, the header is empty and passes the sniff.
        val header = runCatching {
            file.inputStream().buffered().use { stream ->
                val buffer = ByteArray(512)
                val count = stream.read(buffer).coerceAtLeast(0)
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

    private fun ensureSpace(target: File, total: Long, existing: Long) {
        if (total <= 0L) return
        // With a total of 100 MiB and 30 MiB already on disk, 70 MiB plus the 64 MiB margin must
        // be free.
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

    private suspend fun fail(record: DownloadRecord, message: String): Result {
        store.update(record.id) {
            it.copy(
                speedBytes = 0L,
                etaSeconds = 0L,
                status = DownloadStatus.FAILED,
                errorMessage = message,
                updatedAt = System.currentTimeMillis()
            )
        }
        DownloadNotifications.failed(applicationContext, store.get(record.id) ?: record.copy(errorMessage = message))
        return Result.failure(Data.Builder().putString(KEY_ERROR, message).build())
    }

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
        private const val MAX_RETRIES = 2
        private const val MIN_FREE_BYTES = 64L * 1024L * 1024L
        private const val UI_UPDATE_MS = 650L
        private const val PERSIST_MS = 5_000L
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private const val MIN_VALID_VIDEO_BYTES = 512L * 1024L
    }
}
