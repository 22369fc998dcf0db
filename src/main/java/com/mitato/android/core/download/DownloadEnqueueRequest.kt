/*
 * Carries the data needed to enqueue one download: title identity, season, episode, variant,
 * display names, year, artwork URLs, content type and media source.
 */
package com.mitato.android.core.download

import com.mitato.android.core.model.MediaSource

data class DownloadEnqueueRequest(
    val titleId: Int,
    val mediaKey: String,
    val season: Int,
    val episode: Double,
    val variant: String,
    val titleFa: String,
    val titleEn: String,
    val year: String,
    val posterUrl: String,
    val backdropUrl: String,
    val contentType: String,
    val source: MediaSource,
)
