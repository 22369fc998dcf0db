/*
 * Holds one playback-progress entry: the media, season, episode and variant, plus the position
 * reached in milliseconds.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any key missing from the JSON.
 */
@Serializable
data class CloudHistory(
    @SerialName("media_key") val mediaKey: String = "main",
    val season: Int = 0,
    val episode: Double = 0.0,
    val variant: String = "sub",
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("watched_at") val watchedAt: String = "",
)
