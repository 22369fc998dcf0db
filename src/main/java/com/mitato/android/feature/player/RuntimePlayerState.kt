/*
 * Snapshot of player status, built only from val fields: playback flags, position, duration and
 * buffered position in milliseconds, speed, looping, the track menu and source choice.
 */
package com.mitato.android.feature.player

internal data class RuntimePlayerState(
    val isPlaying: Boolean,
    val buffering: Boolean,
    val ended: Boolean,
    val hasRenderedFirstFrame: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val bufferedPositionMs: Long,
    val playbackSpeed: Float,
    val loopEnabled: Boolean,
    val trackMenu: TrackMenu,
    val selectedSourceId: String,
    val qualityAuto: Boolean,
)
