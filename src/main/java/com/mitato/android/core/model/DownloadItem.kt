/*
 * Holds one downloadable media entry as a serializable value, with its variants and sources as
 * nested lists.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that lacks any key, while
 * SerialName maps the snake_case keys.
 */
@Serializable
data class DownloadItem(
    @SerialName("media_key") val mediaKey: String = "",
    val season: Int? = null,
    val episode: Double? = null,
    val title: String = "",
    @SerialName("release_id") val releaseId: String = "",
    val variant: String = "",
    val label: String = "",
    @SerialName("subtitle_mode") val subtitleMode: String = "none",
    val story: String = "",
    val image: String = "",
    val variants: List<DownloadVariant> = emptyList(),
    val sources: List<MediaSource> = emptyList(),
)
