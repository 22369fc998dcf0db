/*
 * Renders one episode row of a lazy list as a rounded, full-width card in the surface-variant
 * color, picking the episode by its index. The episode's playback variants are narrowed and its
 * progress looked up, then both are passed with the preferred variant and callback to
 * EpisodeCardContent.
 */
package com.mitato.android.feature.detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitato.android.core.model.EpisodeItem

internal class EpisodeItemContent(
    private val items: List<EpisodeItem>,
    private val progressByEpisode: Map<String, Float>,
    private val preferredVariant: String,
    private val onVariant: (EpisodeItem, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Keeps only dub, sub, original or auto; if none survive, auto is offered alone, so the
        // card always receives at least one variant.
        val variants = normalizedPlaybackVariants(episode.playbackVariants)
            .filter { it == "dub" || it == "sub" || it == "original" || it == "auto" }
            .ifEmpty { listOf("auto") }
        val progress = progressByEpisode[episodeStateKey(episode.season, episode.episode)] ?: 0f
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(11.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = {
                EpisodeCardContent(progress, episode, variants, preferredVariant, onVariant)
            },
        )
    }
}
