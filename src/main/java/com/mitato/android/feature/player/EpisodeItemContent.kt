/*
 * Renders the episode card at one list index, selecting it when season and episode match the
 * player state, and giving it either live or stored progress.
 */
package com.mitato.android.feature.player

import androidx.compose.runtime.Composable
import com.mitato.android.core.model.EpisodeItem
import kotlin.math.abs

@Composable
internal fun EpisodeItemContent(
    items: List<EpisodeItem>,
    state: PlayerUiState,
    runtime: RuntimePlayerState,
    onEpisode: (EpisodeItem) -> Unit,
    index: Int,
) {

    val item = items[index]

    // Episode numbers match within 0.0001, so 3.00005 counts as episode 3.
    val selected = item.season == state.season &&
            abs(item.episode - state.episode) < .0001

    // Stored progress is keyed by season and episode, and is 0 when there is no entry.
    val storedProgress =
        state.episodeProgress[
            episodeKey(item.season, item.episode),
        ] ?: 0f

    // The playing episode shows live progress, the others their stored progress.
    EpisodePlayerCard(
        item = item,
        progress = if (
            selected &&
            runtime.durationMs > 0L
        ) {
            (
                    runtime.positionMs.toFloat() /
                            runtime.durationMs
                    ).coerceIn(0f, 1f)
        } else {
            storedProgress
        },
        selected = selected,
        onClick = onEpisode,
    )
}
