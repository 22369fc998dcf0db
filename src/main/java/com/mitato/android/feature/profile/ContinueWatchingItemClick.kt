package com.mitato.android.feature.profile

import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.model.CloudProgressItem

/**
 * Click handler for one continue-watching card.
 */
internal class ContinueWatchingItemClick(
    private val onContinue: (Int, String, String) -> Unit,
    private val item: CloudProgressItem,
) : () -> Unit {
    override fun invoke() {
        // Non-positive season and episode numbers are passed on as empty strings.
        val seasonNumber = item.progress.season.takeIf { it > 0 }?.toString().orEmpty()
        val episodeNumber = item.progress.episode
            .takeIf { it > 0.0 }
            ?.let(::formatEpisodeNumber)
            .orEmpty()
        onContinue(item.content.id, seasonNumber, episodeNumber)
    }
}
