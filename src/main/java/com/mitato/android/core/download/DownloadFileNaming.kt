/*
 * Derives a download's file name, extension and MIME type. The extension comes from the URL path
 * or the MIME hint, the MIME type follows from it, and the name joins the cleaned title, episode,
 * variant and quality labels.
 */
package com.mitato.android.core.download

import android.net.Uri

import kotlin.math.abs

internal object DownloadFileNaming {
    data class MediaFile(val fileName: String, val extension: String, val mime: String)

    fun resolve(
        url: String,
        title: String,
        quality: String,
        mimeHint: String,
        season: Int = 0,
        episode: Double = 0.0,
        variant: String = "",
    ): MediaFile {
        /**
         * A URL that fails to parse yields an empty path, so the MIME hint decides.
         */
        val urlPath = runCatching { Uri.parse(url).path.orEmpty() }.getOrDefault("")
        // Prefer the extension from the URL path, fall back to the MIME hint.
        val extension = urlPath.substringAfterLast('.', "").lowercase()
            .takeIf { it in setOf("mp4", "mkv", "webm") }
            ?: when {
                mimeHint.contains("matroska", ignoreCase = true) -> "mkv"
                mimeHint.contains("webm", ignoreCase = true) -> "webm"
                else -> "mp4"
            }
        val mime = when (extension) {
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> "video/mp4"
        }
        /**
         * Each run of characters other than letters, digits, dot, underscore, space or hyphen
         * becomes one hyphen.
         */
        val base = title.replace(Regex("""[^\p{L}\p{N}._ -]+"""), "-").trim().ifBlank { "MitaTo" }
        val episodeLabel = buildString {
            if (season > 0) append("-S").append(season.toString().padStart(2, '0'))
            // Whole episodes print as integers, so 3.0 gives E03, while 7.5 gives E7-5.
            if (episode > 0.0) {
                append("E").append(
                    (if (abs(episode - episode.toInt()) < 0.0001) episode.toInt().toString() else episode.toString().replace('.', '-'))
                    .padStart(2, '0')
                )
            }
        }
        val variantLabel = when (variant) { "dub" -> "-Dubbed"; "sub" -> "-Subbed"; else -> "" }
        /**
         * A quality with nothing usable left after cleaning adds no label.
         */
        val qualityLabel = quality.replace(Regex("""[^A-Za-z0-9._-]+"""), "-").trim('-').takeIf { it.isNotBlank() }?.let { "-$it" }.orEmpty()
        /**
         * For example, title Show, season 1, episode 3.0, dub, 1080p and an .mkv URL give
         * Show-S01E03-Dubbed-1080p.mkv.
         */
        return MediaFile("$base$episodeLabel$variantLabel$qualityLabel.$extension", extension, mime)
    }
}
