/*
 * Serializable episode list payload, with season numbers and the selected season.
 */
package com.mitato.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so missing keys decode as empty, false, 0 or series.
 */
@Serializable
data class EpisodesPayload(
    @SerialName("content_version")
    val contentVersion: String = "",
    @SerialName("purchase_required")
    val purchaseRequired: Boolean = false,
    val type: String = "series",
    val seasons: List<Int> = emptyList(),
    @SerialName("selected_season")
    val selectedSeason: Int = 0,
    val items: List<EpisodeItem> = emptyList(),
)
