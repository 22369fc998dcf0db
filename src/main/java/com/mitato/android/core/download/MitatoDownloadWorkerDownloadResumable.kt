package com.mitato.android.core.download

import android.os.SystemClock
import androidx.work.Data
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.math.max

internal suspend fun MitatoDownloadWorker.downloadResumable(target: File, record: DownloadRecord): Long = coroutineScope {
    target.parentFile?.mkdirs()
    var resumeFrom = target.takeIf { it.isFile }?.length() ?: 0L
    var opened = open(record.sourceUrl, resumeFrom)
    // Range rejected: the local file may already hold the whole download.
    if (opened.code == HttpURLConnection.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE && resumeFrom > 0L) {
        val total = parseUnsatisfiedTotal(opened.connection.getHeaderField("Content-Range"))
        opened.connection.disconnect()
        // The server's total equals the local length, so the file is already complete and is
        // returned without a second request.
        if (total > 0L && resumeFrom == total) return@coroutineScope resumeFrom
        // Otherwise the partial file cannot be resumed, so it is discarded and fetched again from
        // byte 0.
        target.delete()
        resumeFrom = 0L
        opened = open(record.sourceUrl, 0L)
    }
    val connection = opened.connection
    var downloaded = resumeFrom
    try {
        if (opened.code !in 200..299) throw IOException("HTTP ${opened.code}")
        validateResponseType(connection.getHeaderField("Content-Type").orEmpty())
        // A 200 reply means the server ignored the Range header and is sending the whole body, so
        // only a 206 on a resume may append; otherwise the file is truncated and counting restarts
        // at 0.
        val append = opened.code == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0L
        if (!append) downloaded = 0L
        val contentRange = connection.getHeaderField("Content-Range")
        val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
        val expectedTotal = DownloadResponsePolicy.expectedTotal(opened.code, contentRange, contentLength, downloaded)
        ensureSpace(target, expectedTotal, downloaded)
        RandomAccessFile(target, "rw").use { file ->
            if (append) file.seek(downloaded) else file.setLength(0L)
            connection.inputStream.buffered(131072).use { input ->
                val buffer = ByteArray(131072)
                // Starting at 0 makes the first chunk publish progress at once.
                var lastUiUpdate = 0L
                var lastCheckpoint = 0L
                var speedWindowAt = SystemClock.elapsedRealtime()
                var speedWindowBytes = downloaded
                while (true) {
                    coroutineContext.ensureActive()
                    if (isStopped) throw CancellationException("download stopped")
                    val read = input.read(buffer)
                    if (read < 0) break
                    file.write(buffer, 0, read)
                    downloaded += read
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastUiUpdate >= 650) {
                        val elapsed = max(now - speedWindowAt, 1L)
                        // Speed covers only the bytes since the last update. For example,
                        // 1,300,000 bytes over 650 ms gives 2,000,000 bytes/s.
                        val speed = max(max(downloaded - speedWindowBytes, 0L) * 1000L / elapsed, 0L)
                        // ETA is in whole seconds and is 0 when the total is unknown or no speed
                        // was measured.
                        val eta = if (expectedTotal > downloaded && speed > 0L) (expectedTotal - downloaded) / speed else 0L
                        val updatedAt = System.currentTimeMillis()
                        store.updateTransient(record.id) {
                            it.copy(
                                status = DownloadStatus.DOWNLOADING,
                                downloadedBytes = downloaded,
                                totalBytes = expectedTotal.takeIf { total -> total > 0L } ?: it.totalBytes,
                                speedBytesPerSec = speed,
                                etaSeconds = eta,
                                errorMessage = "",
                                updatedAt = updatedAt,
                            )
                        }
                        val latest = store.get(record.id) ?: record
                        setForeground(DownloadNotifications.foreground(applicationContext, latest))
                        lastUiUpdate = now
                        speedWindowAt = now
                        speedWindowBytes = downloaded
                        setProgress(
                            Data.Builder()
                                .putLong("downloaded_bytes", downloaded)
                                .putLong("total_bytes", expectedTotal)
                                .putLong("speed_bytes", speed)
                                .build()
                        )
                    }
                    // The store is persisted at most every 5 s, while in-memory updates happen on
                    // every 650 ms tick.
                    if (now - lastCheckpoint >= 5_000) {
                        store.persist()
                        lastCheckpoint = now
                    }
                }
                DownloadResponsePolicy.requireComplete(downloaded, expectedTotal)
                store.updateTransient(record.id) {
                    it.copy(downloadedBytes = downloaded, totalBytes = max(it.totalBytes, expectedTotal), updatedAt = System.currentTimeMillis())
                }
                store.persist()
                downloaded
            }
        }
    } finally {
        // This runs on every exit, including cancellation and HTTP errors.
        connection.disconnect()
    }
}
