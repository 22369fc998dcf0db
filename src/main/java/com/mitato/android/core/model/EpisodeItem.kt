/*
 * Holds one episode's data as a kotlinx.serialization record, mapping snake_case JSON keys onto
 * Kotlin properties through SerialName.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, and progress stays null
 * when absent.
 */
@Serializable
data class EpisodeItem(
    @SerialName("purchase_required") val purchaseRequired: Boolean = false,
    @SerialName("media_key") val mediaKey: String = "",
    val season: Int = 1,
    val episode: Double = 1.0,
    val title: String = "",
    val story: String = "",
    val image: String = "",
    @SerialName("download_variants") val downloadVariants: EpisodeVariants = EpisodeVariants(),
    @SerialName("playback_variants") val playbackVariants: List<String> = emptyList(),
    val available: Boolean = false,
    val progress: CloudProgress? = null
)
