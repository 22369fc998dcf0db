/*
 * Manages video downloads: it either hands a direct link to an external downloader or records the
 * download in a shared store and schedules it for the in-app engine. `enqueue` checks the source,
 * derives a stable id from the request, and reuses, replaces or resumes any record already stored
 * under that id. `pause`, `resume` and `delete` change the stored record and then cancel or
 * reschedule the same id. `resume` also asks `mediaRepository` for a fresh link, because the
 * stored URL may no longer work.
 */
package com.mitato.android.core.download

import android.content.Context
import android.net.Uri
import com.mitato.android.core.data.MediaRepository
import com.mitato.android.core.model.DownloadItem
import com.mitato.android.core.model.MediaSource
import com.mitato.android.core.settings.DownloadEngine
import com.mitato.android.core.settings.PlaybackDownloadPreferences
import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadRepository(
    context: Context,
    private val mediaRepository: MediaRepository
) {
    /**
     * Every helper below is built from the application context, not from the context passed in.
     */
    private val appContext = context.applicationContext
    private val scheduler = DownloadScheduler(appContext)
    private val store = DownloadStore.get(appContext)
    private val storage = DownloadStorage(appContext)
    private val preferences = PlaybackDownloadPreferences(appContext)

    /**
     * Exposes the store's list as it stands; `open` reads its current value.
     */
    val items = store.items

    suspend fun start(request: DownloadEnqueueRequest): DownloadEngine {
        // On the ADM path nothing is written to the store or scheduled, so pause, resume and
        // delete never see that download.
        if (ExternalDownloader.effectiveEngine(appContext, preferences) == DownloadEngine.ADM) {
            validateSource(request.source)
            val naming = DownloadFileNaming.resolve(
                url = request.source.url,
                title = request.titleFa.ifBlank { request.titleEn },
                quality = request.source.quality,
                mimeHint = request.source.mimeType,
                season = request.season,
                episode = request.episode,
                variant = request.variant
            )
            ExternalDownloader.launchAdm(
                context = appContext,
                url = request.source.url,
                fileName = naming.fileName
            )
            return DownloadEngine.ADM
        }
        enqueue(request)
        return DownloadEngine.MITATO
    }

    suspend fun enqueue(request: DownloadEnqueueRequest): DownloadRecord {
        validateSource(request.source)
        // Only an exact lower-case match is kept, so "SUB" or an empty string becomes "original".
        val requestedVariant = request.variant
            .takeIf { it in setOf("sub", "dub", "original") }
            ?: "original"
        // A blank media key names the episode by season and episode, so two episodes never share
        // an id.
        val mediaKey = request.mediaKey.ifBlank {
            if (request.season > 0) "s${request.season}e${request.episode}" else "movie"
        }
        // Every field that picks the file is in the seed, so the same title, episode, variant and
        // quality always hash to the same id and find the earlier record.
        val stableSeed = listOf(
            "v2",
            request.titleId,
            mediaKey,
            requestedVariant,
            request.source.height,
            request.source.quality,
            request.source.mimeType
        ).joinToString("|")
        val id = stableToken(stableSeed)
        val naming = DownloadFileNaming.resolve(
            url = request.source.url,
            title = request.titleFa.ifBlank { request.titleEn },
            quality = request.source.quality,
            mimeHint = request.source.mimeType,
            season = request.season,
            episode = request.episode,
            variant = requestedVariant
        )
        val existing = store.get(id)
        // A completed download is reused only if it came from the same URL, is at least 512 KiB
        // and its published file still exists.
        if (
            existing?.status == DownloadStatus.COMPLETED &&
            existing.sourceUrl == request.source.url &&
            existing.totalBytes >= MIN_VALID_VIDEO_BYTES &&
            storage.publishedExists(existing)
        ) {
            return existing
        }
        // A completed record that failed any of those checks is treated as stale: both files are
        // removed so the download starts over from zero bytes.
        if (existing?.status == DownloadStatus.COMPLETED) {
            storage.deletePublished(existing)
            storage.deleteStaging(existing.id)
        }
        // An unfinished record keeps its earlier folder so its partial file is finished in the
        // same place; new or stale downloads use the current preference.
        val destinationTreeUri = existing
            ?.takeIf { it.status != DownloadStatus.COMPLETED }
            ?.destinationTreeUri
            ?: preferences.downloadTreeUri
        // Preparing the folder and reading its label run on the IO dispatcher, off the caller's
        // thread.
        val destinationLabel = withContext(Dispatchers.IO) {
            storage.prepareDestination(destinationTreeUri)
            DownloadDestination.label(appContext, destinationTreeUri)
        }

        val now = System.currentTimeMillis()
        val staging = storage.stagingFile(id, naming.extension)
        // An existing staging file from an interrupted run sets the starting progress, so the
        // transfer resumes rather than restarts.
        val downloaded = if (staging.isFile) staging.length() else 0L
        val record = DownloadRecord(
            id = id,
            titleId = request.titleId,
            mediaKey = mediaKey,
            season = request.season,
            episode = request.episode,
            variant = requestedVariant,
            sourceId = request.source.id,
            sourceUrl = request.source.url,
            sourceHeight = request.source.height,
            titleFa = request.titleFa,
            titleEn = request.titleEn,
            year = request.year,
            posterUrl = request.posterUrl,
            backdropUrl = request.backdropUrl,
            contentType = request.contentType,
            qualityLabel = request.source.quality,
            extension = naming.extension,
            mime = naming.mime,
            fileName = naming.fileName,
            stagingPath = staging.absolutePath,
            destinationLabel = destinationLabel,
            destinationTreeUri = destinationTreeUri,
            downloadedBytes = downloaded,
            totalBytes = existing?.totalBytes ?: 0L,
            status = DownloadStatus.QUEUED,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now
        )
        // The scheduler receives only the id, so the record is written first.
        store.upsert(record)
        scheduler.enqueue(id)
        return record
    }

    suspend fun pause(id: String) {
        val current = store.get(id) ?: return
        // A download in any other state, such as already paused, completed or failed, is left
        // unchanged.
        if (current.status !in setOf(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.PREPARING)) return
        store.update(id) {
            it.copy(
                bytesPerSecond = 0L,
                etaSeconds = 0L,
                status = DownloadStatus.PAUSED,
                errorMessage = "",
                updatedAtEpochMs = System.currentTimeMillis()
            )
        }
        // The status is set to PAUSED before the work is cancelled; speed and ETA are zeroed so
        // the list does not show stale progress.
        scheduler.cancel(id)
    }

    suspend fun resume(id: String) {
        val current = store.get(id) ?: return
        // A completed download whose file is missing falls through and is downloaded again.
        if (current.status == DownloadStatus.COMPLETED && storage.publishedExists(current)) return
        // A failed lookup gives null, and then the stored source fields are kept.
        val freshSource = refreshSource(current)
        val staging = storage.stagingFile(current.id, current.extension)
        store.update(id) {
            it.copy(
                sourceId = freshSource?.id ?: it.sourceId,
                sourceUrl = freshSource?.url ?: it.sourceUrl,
                sourceHeight = freshSource?.height ?: it.sourceHeight,
                downloadedBytes = if (staging.isFile) staging.length() else it.downloadedBytes,
                bytesPerSecond = 0L,
                etaSeconds = 0L,
                status = DownloadStatus.QUEUED,
                errorMessage = "",
                updatedAtEpochMs = System.currentTimeMillis()
            )
        }
        scheduler.enqueue(id)
    }

    suspend fun retry(id: String) = resume(id)

    suspend fun delete(id: String) {
        // Cancelling first stops scheduled work before the record and its files are removed; an
        // unknown id still gets cancelled.
        scheduler.cancel(id)
        val removed = store.remove(id) ?: return
        storage.deleteStaging(id)
        storage.deletePublished(removed)
    }

    fun open(id: String): Boolean {
        val current = items.value.find { it.id == id } ?: return false
        val intent = storage.openIntent(current) ?: return false
        // Returns false when the id is unknown, no intent can be built, or starting the activity
        // throws.
        return runCatching { appContext.startActivity(intent) }.isSuccess
    }

    private fun validateSource(source: MediaSource) {
        // Checks run in this order, and the first failure throws IllegalArgumentException with its
        // message.
        require(!source.isBrowserAction()) { "\u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u062f\u0631 \u0645\u0631\u0648\u0631\u06af\u0631 \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f" }
        require(source.url.startsWith("https://") || source.url.startsWith("http://")) { "لینک دانلود معتبر نیست" }
        require(source.protocol != "hls") { "برای دانلود باید فایل مستقیم انتخاب شود" }
        val extension = runCatching {
            Uri.parse(source.url).path.orEmpty().substringAfterLast('.', "").lowercase()
        }.getOrDefault("")
        require(extension in setOf("mp4", "mkv", "webm")) { "برای دانلود باید لینک مستقیم MP4/MKV انتخاب شود" }
    }

    private suspend fun refreshSource(record: DownloadRecord): MediaSource? {
        // Any exception while fetching the list makes the refresh return null.
        val response = runCatching {
            mediaRepository.downloads(
                id = record.titleId,
                season = record.season.takeIf { it > 0 },
                episode = record.episode.takeIf { it > 0 }
            )
        }.getOrNull() ?: return null
        // Item fallback: the same media key, then the same season with an episode differing by
        // under 0.0001, then the first item.
        val item = response.items.find { it.mediaKey == record.mediaKey }
            ?: response.items.find {
                (it.season ?: 0) == record.season &&
                    abs((it.episode ?: 0.0) - record.episode) < 0.0001
            }
            ?: response.items.firstOrNull()
            ?: return null
        val sources = sourcesFor(item, record.variant).filter { !it.isBrowserAction() }
        // Source fallback, most specific first: same non-blank id, then same height and quality,
        // then quality alone, then height alone, then the first source.
        return sources.find { it.id.isNotBlank() && it.id == record.sourceId }
            ?: sources.find { record.sourceHeight > 0 && it.height == record.sourceHeight && sameQuality(it.quality, record.qualityLabel) }
            ?: sources.find { sameQuality(it.quality, record.qualityLabel) }
            ?: sources.find { record.sourceHeight > 0 && it.height == record.sourceHeight }
            ?: sources.firstOrNull()
    }

    private fun sourcesFor(item: DownloadItem, variant: String): List<MediaSource> {
        // A flat source list belongs to the item's own variant (blank counts as original) and is
        // also returned when the original is requested.
        if (item.sources.isNotEmpty()) {
            val itemVariant = item.variant.ifBlank { "original" }
            return if (variant == itemVariant || variant == "original") item.sources else emptyList()
        }
        // Labels name only the dubbed and subtitled versions, so the original is found by id alone.
        val matched = item.variants.find { it.id == variant }
            ?: item.variants.find { variant != "original" && it.label.contains(if (variant == "dub") "دوبله" else "زیرنویس") }
        // When no variant matches, the result is an empty list, and the refresh then returns null.
        return matched?.sources.orEmpty()
    }

    /**
     * Lower-cases and keeps only letters and digits, so "720p HD" and "720P-hd" both become
     * "720phd" and match.
     */
    private fun sameQuality(a: String, b: String): Boolean =
        a.lowercase().replace(Regex("[^a-z0-9]"), "") == b.lowercase().replace(Regex("[^a-z0-9]"), "")

    // Hex of the first 12 bytes of the SHA-256 digest.
    private fun stableToken(value: String): String {
        // Twelve bytes give a 24-character hex id.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * 512 × 1024 = 524,288 bytes; a completed record whose total is smaller is not reused.
         */
        const val MIN_VALID_VIDEO_BYTES = 512L * 1024L
    }
}
