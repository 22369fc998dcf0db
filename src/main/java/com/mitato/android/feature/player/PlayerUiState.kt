/*
 * Immutable player screen state whose defaults describe a fresh load; flags are derived from the
 * variant, title type and media key.
 */
package com.mitato.android.feature.player

import com.mitato.android.core.model.EpisodesPayload
import com.mitato.android.core.model.PlayerPayload
import com.mitato.android.core.model.TitleDetail

data class PlayerUiState(
    val loading: Boolean = true,
    val switchingEpisode: Boolean = false,
    val detail: TitleDetail? = null,
    val player: PlayerPayload? = null,
    val variant: String = "auto",
    val availableVariants: List<String> = emptyList(),
    val switchingVariant: Boolean = false,
    val mediaKey: String = "",
    val season: Int = 0,
    val episode: Double = 0.0,
    val resumePositionMs: Long = 0,
    val episodes: EpisodesPayload? = null,
    val episodesLoading: Boolean = false,
    val episodeProgress: Map<String, Float> = emptyMap(),
    val errorMessage: String? = null,
) {
    val isTrailer: Boolean get() = variant == "trailer"
    /**
     * False while detail is still null, since the series type check needs loaded detail, and false
     * for any trailer.
     */
    val isSeriesPlayback: Boolean get() = detail?.type == "series" && !isTrailer
    /**
     * A blank mediaKey, as in the default, disables saving.
     */
    val canSaveProgress: Boolean get() = mediaKey.isNotBlank() && !isTrailer
}
