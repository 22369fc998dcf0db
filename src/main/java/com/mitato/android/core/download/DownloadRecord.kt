/*
 * Holds one download job as a serializable record: source, title metadata, file locations, byte
 * counts, speed, status and timestamps. Missing fields take their defaults when decoded. Computed
 * properties derive progress, a display title and a variant label from the stored fields.
 */
package com.mitato.android.core.download

import com.mitato.android.core.format.formatEpisodeNumber
import kotlinx.serialization.Serializable

@Serializable
data class DownloadRecord(
    val id: String,
    val titleId: Int,
    val mediaKey: String = "movie",
    val season: Int = 0,
    val episode: Double = 0.0,
    val variant: String = "original",
    val sourceId: String = "",
    val sourceUrl: String,
    val sourceHeight: Int = 0,
    val titleFa: String,
    val titleEn: String = "",
    val year: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val contentType: String = "movie",
    val qualityLabel: String = "",
    val extension: String = "mp4",
    val mime: String = "video/mp4",
    val fileName: String = "",
    val stagingPath: String = "",
    val filePath: String = "",
    val contentUri: String = "",
    val destinationLabel: String = "Download/MitaTo",
    val destinationTreeUri: String = "",
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val bytesPerSecond: Long = 0L,
    val etaSeconds: Long = 0L,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val errorMessage: String = "",
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
    val completedAtEpochMs: Long = 0L,
) {
    /**
     * Yields 0 when totalBytes is zero or negative; otherwise the ratio is clamped to 0..1, so 250
     * of 1000 bytes gives 0.25 and 1200 of 1000 gives 1.0.
     */
    val progressFraction: Float
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
        } else {
            0f
        }

    /**
     * Truncates rather than rounds, so a fraction of 0.256 becomes 25.
     */
    val progressPercent: Int
        get() = (progressFraction * 100f).toInt().coerceIn(0, 100)

    val displayTitle: String
        get() = buildString {
            // Falls back to titleEn, then "MitaTo", when a title is blank.
            append(titleFa.ifBlank { titleEn }.ifBlank { "MitaTo" })
            // Season and episode parts are appended only when positive, so a movie with defaults
            // shows just the title.
            if (season > 0) append(" • فصل ${season}")
            if (episode > 0.0) append(" قسمت ${formatEpisodeNumber(episode)}")
        }

    /**
     * Any variant other than "dub" or "sub", including the default "original", gets the
     * original-version label.
     */
    val variantLabel: String
        get() = when (variant) {
            "dub" -> "دوبله فارسی"
            "sub" -> "زیرنویس فارسی"
            else -> "نسخه اصلی"
        }
}
