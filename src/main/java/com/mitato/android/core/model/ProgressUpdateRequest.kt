package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A data class because CloudProgressSync compares instances to drop repeated writes. The keys
 * match CloudProgress, the shape the server hands back.
 */
@Serializable
data class ProgressUpdateRequest(
    @SerialName("media_key") val mediaKey: String,
    val season: Int,
    val episode: Double,
    val variant: String,
    @SerialName("position_ms") val positionMs: Long,
    @SerialName("duration_ms") val durationMs: Long,
    val completed: Boolean,
)
