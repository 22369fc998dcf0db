/*
 * Holds one playback request as a kotlinx.serialization data class: media and release keys, season
 * and episode, display text, quality variants, and optional player and cloud progress objects.
 * Every property has a default, so decoding accepts input that leaves any key out.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties tagged with SerialName map to snake_case keys, and the rest use their Kotlin names.
 * Episode is a Double, so it can hold non-integer values.
 */
@Serializable
data class PlaybackPayload(
    @SerialName("progress_loaded") val progressLoaded: Boolean = false,
    @SerialName("episode_context") val episodeContext: List<EpisodesPayload> = emptyList(),
    val type: String = "movie",
    @SerialName("media_key") val mediaKey: String = "",
    @SerialName("release_id") val releaseId: String = "",
    val season: Int = 0,
    val episode: Double = 0.0,
    val title: String = "",
    val story: String = "",
    val image: String = "",
    val variant: String = "auto",
    @SerialName("available_variants") val availableVariants: List<String> = emptyList(),
    @SerialName("playback_model") val playbackModel: String = "",
    @SerialName("external_subtitles_supported") val externalSubtitlesSupported: Boolean = false,
    val player: PlayerPayload? = null,
    val progress: CloudProgress? = null,
)
