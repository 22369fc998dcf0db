package com.mitato.android.feature.player

/**
 * Each list defaults to empty, so track kinds can be omitted.
 */
internal data class TrackMenu(
    val video: List<TrackOption> = emptyList(),
    val audio: List<TrackOption> = emptyList(),
    val text: List<TrackOption> = emptyList(),
)
