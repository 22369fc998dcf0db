/*
 * Holds one playback progress record for JSON via kotlinx.serialization; every field has a
 * default, so keys absent from the input decode to those defaults.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the four multiword fields are renamed to snake_case keys; the others use their property
 * names as JSON keys.
 */
@Serializable
data class CloudProgress(
    @SerialName("media_key") val mediaKey: String = "main",
    val season: Int = 0,
    val episode: Double = 0.0,
    val variant: String = "sub",
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("duration_ms") val durationMs: Long = 0,
    val percent: Double = 0.0,
    val completed: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = "",
)
