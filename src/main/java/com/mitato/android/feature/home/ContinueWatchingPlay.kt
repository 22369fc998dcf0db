/*
 * Calls the play callback for one progress record, passing its title id and its season and episode
 * as text.
 */
package com.mitato.android.feature.home

import com.mitato.android.core.format.formatEpisodeNumber
import com.mitato.android.core.progress.ProgressRecord

internal class ContinueWatchingPlay(
    private val onPlay: (Int, String, String) -> Unit,
    private val item: ProgressRecord,
) : () -> Unit {
    override fun invoke() {
        // A season of 0 or below gives an empty string, and so does an episode of 0.0 or below;
        // season 2 gives "2".
        onPlay(
            item.titleId,
            item.season.takeIf { it > 0 }?.toString().orEmpty(),
            item.episode.takeIf { it > 0.0 }?.let { formatEpisodeNumber(it) }.orEmpty(),
        )
    }
}
