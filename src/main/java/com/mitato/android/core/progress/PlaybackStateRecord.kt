/*
 * Serializable resume state for one media item, from which a watched fraction is derived.
 */
package com.mitato.android.core.progress

import kotlinx.serialization.Serializable

/** Resume position for one media item. */
@Serializable
data class PlaybackStateRecord(
    val titleId: Int,
    val mediaKey: String,
    val season: Int = 0,
    val episode: Double = 0.0,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val completed: Boolean = false,
    val updatedAt: Long = 0L,
) {
    /** Fraction watched, 0..1. */
    val fraction: Float
        get() = when {
            // Completion wins over any stored position.
            completed -> 1f
            // Clamped: 130000 of 120000 ms gives 1; zero duration yields 0.
            durationMs > 0L -> (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
            else -> 0f
        }
}
